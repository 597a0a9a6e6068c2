/*
 * After a sentinel pool is initialised for a master, this registers the pool under the master's
 * host:port. It then reports that master to onClusterSwitch as the only node.
 */
package com.rendarel.apm.plugin.jedis.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.plugin.jedis.collector.JedisCollector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPool;

import redis.clients.jedis.HostAndPort;

public class SentinelInitPoolInterceptor implements Interceptor {
    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return new Object[]{};
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {

    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        if (object instanceof AttributeAccess) {
            Object[] fieldObjects = ((AttributeAccess) object).getLopsFileds();
            GenericObjectPool genericObjectPool = (GenericObjectPool) fieldObjects[0];
            // args[0] is taken as the master's HostAndPort, and its string form serves as the key,
            // the same form the HostAndPort branch of JedisPoolConstructorInterceptor produces.
            HostAndPort master = (HostAndPort) args[0];
            String masterKey = master.toString();
            JedisCollector.getInstance().onJedisPoolCreated(masterKey, genericObjectPool);
            // The list passed to onClusterSwitch always holds exactly this one master key.
            Set<String> nodeSet = new HashSet<String>();
            nodeSet.add(masterKey);
            JedisCollector.getInstance().onClusterSwitch(new ArrayList<String>(nodeSet));
        }
    }
}
