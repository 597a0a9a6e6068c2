package com.rendarel.apm.bootstrap;

/**
 * Called by the code woven into an instrumented method. The class name is in slash form, the
 * target is null for a static method. A non-empty onStart result replaces the arguments, in order.
 */
public interface Interceptor {

    /**
     * When called through InterceptorDispatcher, an exception thrown here is logged and the call
     * returns null instead.
     */
    Object[] onStart(Object target, Object[] args, String className, String methodName);

    void onError(Object target, Object[] args, Throwable t, String className, String methodName);

    void onFinally(Object target, Object[] args, Object result, String className, String methodName);
}
