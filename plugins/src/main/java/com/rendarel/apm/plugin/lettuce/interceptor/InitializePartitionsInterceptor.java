/*
 * Collects the master nodes of a Lettuce cluster whenever RedisClusterClient loads or reloads its
 * partitions and hands them to LettuceCollector.onClusterSwitch. onFinally takes either the
 * partitions field of the client or, when the method returned a CompletableFuture, the value that
 * future completes with. doClusterSwitch keeps only MASTER or UPSTREAM nodes and drops duplicate
 * host:port pairs.
 */
package com.rendarel.apm.plugin.lettuce.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.lettuce.collector.LettuceCollector;
import com.rendarel.apm.plugin.redis.collector.RedisCollector;

import io.lettuce.core.cluster.models.partitions.Partitions;
import io.lettuce.core.cluster.models.partitions.RedisClusterNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * @Description: 获取cluster节点变更信息
 */

public class InitializePartitionsInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object invoker, Object[] args, String cls, String method) {
        return null;
    }


    @Override
    public void onFinally(Object invoker, Object[] params, Object result, String cls, String method) {
        if (invoker instanceof AttributeAccess) {
            Object[] fieldObjects = ((AttributeAccess) invoker).getLopsFileds();
            Partitions  partitions = (Partitions) fieldObjects[0];

            // For a future result, the callback uses the completed value rather than the field
            // read above. If the future fails, thenApply skips the callback and nothing is
            // reported. The stage that thenApply returns is discarded, so the caller's future is
            // left unchanged.
            if (result instanceof CompletableFuture) {
                ((CompletableFuture) result).thenApply((it) -> {
                    return doClusterSwitch((Partitions)it);
                });
            } else {
                doClusterSwitch(partitions);
            }
        }
    }

    @Override
    public void onError(Object invoker, Object[] params, Throwable throwable, String cls, String method) {
        if (RedisCollector.getInstance().isEnable()) {
            TraceCollector.onError(throwable);
        }
    }


    private Partitions doClusterSwitch(Partitions partitions) {
        // Null, missing or empty partitions are returned unchanged without calling the collector,
        // so this call changes nothing in the aggregators.
        if (partitions == null || partitions.getPartitions() == null || partitions.getPartitions().size() <=0) {
            return partitions;
        }
        List<RedisClusterNode> clusterNodes = partitions.getPartitions();

        Set<String> nodeSet = new HashSet<String>();

        for (RedisClusterNode redisClusterNode : clusterNodes) {
            if (redisClusterNode.getRole().name().equals("MASTER") || redisClusterNode.getRole().name().equals("UPSTREAM")) {
                // Each master becomes a host:port string, for example h1:7000. The HashSet
                // collapses repeated entries for h1:7000 into one, and the list built from it has
                // no fixed order.
                nodeSet.add(redisClusterNode.getUri().getHost() + ":"
                        + redisClusterNode.getUri().getPort());
            }
        }

        LettuceCollector.getInstance().onClusterSwitch(new ArrayList<String>(nodeSet));

        return partitions;
    }
}
