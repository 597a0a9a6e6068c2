/*
 * An interceptor whose onStart, onError and onFinally each throw IllegalStateException;
 * WeaveListener hooks WeaveTarget.safe with it, and WeavingTest expects safe still to return its
 * own value.
 */
package apmtest;

import com.rendarel.apm.bootstrap.Interceptor;

/**
 * Fails in every callback.
 */
public class ThrowingInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object target, Object[] args, String className, String methodName) {
        throw new IllegalStateException("onStart");
    }

    @Override
    public void onError(Object target, Object[] args, Throwable t, String className, String methodName) {
        throw new IllegalStateException("onError");
    }

    @Override
    public void onFinally(Object target, Object[] args, Object result, String className, String methodName) {
        throw new IllegalStateException("onFinally");
    }
}
