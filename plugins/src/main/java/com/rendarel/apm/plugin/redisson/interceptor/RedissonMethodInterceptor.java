/*
 * Traces ordinary Redisson method calls. A "Redisson" segment is opened with the intercepted class
 * and method names, thrown errors are recorded on it, and the finally hook closes it. Nothing is
 * traced while the Redis collector is disabled.
 */
package com.rendarel.apm.plugin.redisson.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.redis.collector.RedisCollector;

public class RedissonMethodInterceptor implements Interceptor {

    public Object[] onStart(Object targetObject, Object[] methodArguments, String className, String methodName) {
        try {
            // Tracing failures are logged at SEVERE under this class's name and kept out of the
            // intercepted call.
            if (RedisCollector.getInstance().isEnable()) {
                TraceCollector.onStart(className, methodName, "Redisson");
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "RedissonMethodInterceptor", e);
        }
        return null;
    }

    public void onError(Object targetObject, Object[] methodArguments, Throwable throwable, String className, String methodName) {
        // The enabled check is repeated per hook, so start and finish pair up only if the flag
        // stays the same in between.
        if (RedisCollector.getInstance().isEnable()) {
            TraceCollector.onError(throwable);
        }
    }

    public void onFinally(Object targetObject, Object[] methodArguments, Object returnValue, String className, String methodName) {
        try {
            if (RedisCollector.getInstance().isEnable()) {
                TraceCollector.onFinally();
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "RedissonMethodInterceptor", e);
        }
    }
}
