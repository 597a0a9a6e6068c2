/*
 * Runs around Jedis client constructors. onStart records in the shared JedisCollector whether the
 * class being built is a cluster or a standalone client. onFinally registers the new client's host
 * and port and stores the returned connection id on the instance through TransformAccess.
 * JedisSingleCallInterceptor later reads that id when it traces commands.
 */
package com.rendarel.apm.plugin.jedis.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.plugin.jedis.collector.JedisCollector;

import redis.clients.jedis.BinaryJedis;

public class JedisConstructorInterceptor implements Interceptor {

    private JedisCollector jedisCollector = JedisCollector.getInstance();

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        // The class names are in JVM internal form with slashes; any other class leaves the
        // collector mode unchanged.
        if ("redis/clients/jedis/BinaryJedisCluster".equals(className)
                || "redis/clients/jedis/JedisCluster".equals(className)) {
            jedisCollector.mode("cluster");
        } else if ("redis/clients/jedis/BinaryJedis".equals(className)
                || "redis/clients/jedis/Jedis".equals(className)) {
            jedisCollector.mode("standalone");
        }
        return new Object[]{};
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {

    }
    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        if (object instanceof TransformAccess) {
            TransformAccess transformAccess = (TransformAccess) object;
            Object connectionIdObject = transformAccess.getLopsAttribute();
            // A non-empty id means an earlier constructor call on this same object already
            // registered it, so the resource is registered once.
            if (null != connectionIdObject && connectionIdObject.toString().length() > 0) {
                return;
            }
            // This cast assumes every TransformAccess object reaching this point is a BinaryJedis;
            // the host and port come from its underlying Client.
            BinaryJedis client = (BinaryJedis) object;

            transformAccess.setLopsAttribute(JedisCollector.registerConnectionResource(
                    client.getClient().getHost(),
                    client.getClient().getPort()));
        }
    }
}
