/*
 * Reports the master nodes of a Lettuce master/replica setup after
 * MasterSlaveConnectionProvider.setKnownNodes runs. onFinally reads the provider's knownNodes
 * field back through AttributeAccess and turns each master into a host:port string. It drops
 * duplicates through a set and passes the resulting list to LettuceCollector.onClusterSwitch.
 * onError forwards failures to the trace only when RedisCollector is enabled.
 */
package com.rendarel.apm.plugin.lettuce.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.lettuce.collector.LettuceCollector;
import com.rendarel.apm.plugin.redis.collector.RedisCollector;

import io.lettuce.core.models.role.RedisNodeDescription;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SetKnownNodesInterceptor implements Interceptor {



    @Override
    public Object[] onStart(Object invoker, Object[] args, String cls, String method) {
        return null;
    }

    @Override
    public void onError(Object invoker, Object[] params, Throwable throwable, String cls, String method) {
        if (RedisCollector.getInstance().isEnable()) {
            TraceCollector.onError(throwable);
        }
    }

    // 读取已设置的knownNodes字段，收集其中的主节点
    @Override
    public void onFinally(Object invoker, Object[] params, Object result, String cls, String method) {
        if (invoker instanceof AttributeAccess) {
            // Index 0 is the knownNodes field, the only name that
            // MasterSlaveConnectionProviderListener.getFields lists. It is cast to a list of node
            // descriptions.
            Object[] fieldObjects = ((AttributeAccess) invoker).getLopsFileds();
            List<RedisNodeDescription> nodeDescriptions = (List<RedisNodeDescription>) fieldObjects[0];

            Set<String> nodeSet = new HashSet<String>();

            for (RedisNodeDescription redisNodeDescription : nodeDescriptions) {
                // Only the MASTER or UPSTREAM role counts, compared by name as UPSTREAM is absent
                // before Lettuce 6.1, so replicas are skipped. If no master is found, an empty list
                // is passed on, and onClusterSwitch ignores it.
                String role = redisNodeDescription.getRole().name();
                if (role.equals("MASTER") || role.equals("UPSTREAM")) {
                    // Example: masters h1:7000 and h2:7000, plus a second entry for h1:7000, yield
                    // a set of two strings. The list passed on has no fixed order.
                    nodeSet.add(redisNodeDescription.getUri().getHost() + ":"
                            + redisNodeDescription.getUri().getPort());
                }
            }

            LettuceCollector.getInstance().onClusterSwitch(new ArrayList<String>(nodeSet));

        }
    }
}
