/*
 * After Spring creates a bean instance, this takes the object that the creation method returned
 * and unwraps the actual bean through its getWrappedInstance method. It then asks
 * SpringBeanMethodCollector to retransform the bean's class. Classes whose names start with
 * org.springframework are left alone, and nothing happens when Spring bean transformation is off.
 * The reflective Method is looked up once and cached on the interceptor.
 */
package com.rendarel.apm.plugin.spring.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.plugin.spring.collector.SpringBeanMethodCollector;
import com.rendarel.apm.plugin.spring.collector.SpringBeanMethodPattern;

import java.lang.reflect.Method;

public class CreateBeanInstanceInterceptor implements Interceptor {
    private static final Logger LOGGER = LogFactory.getLogger();

    /**
     * Cached lookup shared by all threads; it is volatile so that a thread reading it outside the
     * lock sees a fully set reference.
     */
    private volatile Method getInstanceMethod;

    @Override
    public Object[] onStart(Object thisObject, Object[] args,
                            String className, String methodName) {
        return new Object[0];
    }

    @Override
    public void onError(Object thisObject, Object[] args,
                        Throwable throwable, String className, String methodName) {
    }

    @Override
    public void onFinally(Object thisObject, Object[] args,
                          Object result, String className, String methodName) {
        if(!AgentConfigManager.isTransformSpringBean()){
            return ;
        }
        try {
            if (result == null) {
                return;
            }
            Method getInstanceMethod = getInstanceMethod(result);
            if (getInstanceMethod == null) {
                return;
            }

            // Invokes the cached method on this result, which relies on each later result sharing
            // the class the method was first found on.
            Object obj = getInstanceMethod.invoke(result);
            Class<?> clazz = obj.getClass();
            if (clazz == null) {
                return;
            }

            SpringBeanMethodPattern methodPattern = new SpringBeanMethodPattern();
            String springBeanClass = clazz.getName();
            methodPattern.setClassName(springBeanClass);

            // The check uses the dotted class name: org.springframework.x.Foo is skipped, while
            // x.y.OrderService is retransformed.
            if (!springBeanClass.startsWith("org.springframework")) {
                SpringBeanMethodCollector.getInstance().retransForm(methodPattern, clazz);
            }
        } catch (Exception e) {
            // Reflection failures are logged and swallowed so that bean creation goes on. This
            // includes a result that lacks getWrappedInstance.
            LOGGER.log(Level.SEVERE, "CreateBeanInstanceInterceptor onFinally error", e);
        }
    }

    /**
     * 获取并缓存返回对象的getWrappedInstance()方法，用于取得实际的bean实例
     */
    private Method getInstanceMethod(Object obj) throws NoSuchMethodException {
        // Double-checked locking: once the method is set, the unsynchronized read is the fast
        // path. The second read under the lock keeps two threads from both doing the lookup.
        if (getInstanceMethod != null) {
            return getInstanceMethod;
        }
        synchronized (this) {
            if (getInstanceMethod != null) {
                return getInstanceMethod;
            }
            Class<?> objClass = obj.getClass();
            Method method = objClass.getMethod("getWrappedInstance");
            if (method != null) {
                getInstanceMethod = method;
                return getInstanceMethod;
            }
        }
        return null;
    }


}
