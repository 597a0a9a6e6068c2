/*
 * Handles error calls on the logger classes listed in Slf4jListener. It records the jar version of
 * the logging implementation, resolves the logger name, takes the message and throwable from the
 * arguments and passes them to ExceptionCollector.onError, and onFinally then clears the collector
 * context. Exceptions raised during collection are logged and not rethrown.
 */
package com.rendarel.apm.plugin.exception.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.exception.Slf4jListener;
import com.rendarel.apm.plugin.exception.common.collector.ExceptionCollector;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * slf4j拦截类
 * 该类处理slf4j的error方法，收集日志消息和异常
 */
public class Slf4jInterceptor implements Interceptor {

    /**
     * Caches the reflected getName method per intercepted class name, so loggers that are not
     * slf4j Logger instances are reflected on only once per class.
     */
    private Map<String, Method> methodMap = new HashMap<>();

    /**
     * 记录日志实现版本，并将error日志的消息和异常交给ExceptionCollector
     *
     * @param targetObject 日志对象
     * @param args 方法参数
     * @param className 类名
     * @param methodName 方法名
     * @return 空数组
     */
    @Override
    public Object[] onStart(Object targetObject, Object[] args, String className, String methodName) {
        try {
            // A class name missing from the map leaves flag null, so flag.equals throws and the
            // catch below logs it without collecting anything.
            String flag = Slf4jListener.INTERCEPTOR_CLASSES_MAP.get(className);
            String logTypeError = "sl4j_" + flag + "_error";
            // The version is read on every call from the jar holding the target's class, and only
            // the setter matching the flag receives it.
            String version = Util.getJarVersionFromProtectionDomain(targetObject.getClass().getProtectionDomain());
            if (flag.equals("logback")) {
                ExceptionCollector.setLogBackVersion(version);
            } else if (flag.equals("jcl")) {
                ExceptionCollector.setSlf4j_jcl(version);
            } else if (flag.equals("simple")) {
                ExceptionCollector.setSlf4j_simple(version);
            } else if (flag.equals("jdk14")) {
                ExceptionCollector.setSlf4j_jdk(version);
            } else if (flag.equals("log4j")) {
                ExceptionCollector.setSlf4j_log4j(version);
            }

            String name = "unkown";
            if (targetObject instanceof Logger) {
                name = ((Logger) targetObject).getName();
            } else {
                Method getNameMethod = methodMap.get(className);
                if (getNameMethod == null) {
                    Class<?> clazz = targetObject.getClass();
                    // getDeclaredMethod finds only methods declared on the class itself, not
                    // inherited ones; when there is none, the NoSuchMethodException goes to the
                    // catch below.
                    getNameMethod = clazz.getDeclaredMethod("getName");
                    methodMap.put(className, getNameMethod);
                }
                name = (String) getNameMethod.invoke(targetObject);
            }

            Throwable t = null;
            String msg = null;
            // The first String becomes the message and the last Throwable wins, with one nested
            // array level scanned for varargs. For error("fail {}", new Object[]{"x", ex}), msg is
            // "fail {}" and t is ex, because "x" arrives after msg is already set.
            for (Object obj : args) {
                if (msg == null && obj instanceof String) {
                    msg = (String) obj;
                } else if (obj instanceof Throwable) {
                    t = (Throwable) obj;
                } else if (obj instanceof Object[]) {
                    for (Object arg : (Object[]) obj) {
                        if (msg == null && arg instanceof String) {
                            msg = (String) arg;
                        } else if (arg instanceof Throwable) {
                            t = (Throwable) arg;
                        }
                    }
                }
            }

            ExceptionCollector.onError(name, logTypeError, msg, t);
        } catch (Exception ex) {
            LogFactory.log(ex);
        }

        return new Object[]{};
    }

    @Override
    public void onError(Object targetObject, Object[] args, Throwable throwable, String className, String methodName) {
    }

    @Override
    public void onFinally(Object targetObject, Object[] args, Object returnObject, String className, String methodName) {
        try {
            ExceptionCollector.clearContext();
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "Slf4jInterceptor onFinally", e);
        }
    }
}
