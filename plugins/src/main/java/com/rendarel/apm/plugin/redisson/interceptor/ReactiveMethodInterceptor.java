/*
 * Traces Redisson reactive calls. On entry it opens a trace segment labelled "Redisson" with the
 * intercepted class and method names, on a throw it records the error, and in the finally hook it
 * closes the segment. Each step runs only while the Redis collector is enabled.
 */
package com.rendarel.apm.plugin.redisson.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.redis.collector.RedisCollector;

public class ReactiveMethodInterceptor implements Interceptor {

    public Object[] onStart(Object targetObject, Object[] methodArguments, String className, String methodName) {
        try {
            // Any exception raised while tracing is logged at SEVERE and swallowed, not rethrown
            // into the intercepted call.
            if (RedisCollector.getInstance().isEnable()) {
                TraceCollector.onStart(className, methodName, "Redisson");
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "ReactiveMethodInterceptor", e);
        }
        return null;
    }

    public void onError(Object targetObject, Object[] methodArguments, Throwable throwable, String className, String methodName) {
        // The enable flag is read again in each hook, so a change between onStart and onFinally
        // can leave start and finish unpaired.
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
            LogFactory.getLogger().log(Level.SEVERE, "ReactiveMethodInterceptor", e);
        }
    }
}
