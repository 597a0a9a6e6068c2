/*
 * Prepares a task object so the trace context of the submitting thread travels with it. Objects
 * implementing TransformAccess get the nine context values stored on them as one list. Runnables
 * from sun., java., javax. or Lambda classes are wrapped in a java.lang.reflect.Proxy driven by
 * ProxyHandler, and anything else passes through unchanged.
 */
package com.rendarel.apm.bootstrap.plugin.collector;

import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

public class AsyncProxyCreate {

    /**
     * Set after the first failure, so only one error is logged however many proxies fail later.
     */
    private static boolean hasLog = false;

    public static Object getProxyObject(Object object, String traceId, String spanId, String gtraceId, List<String> txName,
                                        String userFlag, String txType, String policyId, String otelTraceId, String otelSpanId) {
        try {
            String className = object.getClass().getName();
            if (object instanceof TransformAccess) {
                ((TransformAccess) object).setLopsAttribute(Arrays.asList(traceId, spanId, gtraceId, txName, userFlag, txType, policyId, otelTraceId, otelSpanId));
                return object;
            }
            // Application classes that do not implement TransformAccess are returned unwrapped;
            // the proxy is built only for JDK classes and lambdas.
            if (!className.startsWith("sun.") && !className.startsWith("java.") && !className.startsWith("javax.") && !className.contains("Lambda")) {
                return object;
            }
            ProxyHandler hanlder = new ProxyHandler(object, traceId, spanId, gtraceId, txName, userFlag, txType, policyId, otelTraceId, otelSpanId);
            Class<?>[] interfaces = getInterfaces(object.getClass());
            Object proxy = Proxy.newProxyInstance(object.getClass().getClassLoader(), interfaces, hanlder);
            // The proxy is handed back only for Runnable objects; any other object is returned as
            // is.
            if (!(object instanceof Runnable)) {
                return object;
            }
            Runnable runableObj = (Runnable) proxy;
            return runableObj;
        } catch (Exception e) {
            // Any failure in building the proxy falls back to the original object, so the task
            // still runs, just without trace context.
            if (!hasLog) {
                LogFactory.getLogger().log(Level.SEVERE, "create runnable proxy  error", e);
                hasLog = true;
            }
            return object;
        }
    }

    /**
     * Collects the interfaces declared by the class and then, recursively, by every superclass,
     * with the class's own interfaces first. Example: a class implementing Runnable whose
     * superclass implements Serializable yields [Runnable, Serializable]. Object adds none, and
     * its null superclass ends the recursion. Repeated interfaces are not removed.
     */
    private static Class<?>[] getInterfaces(Class classObj) {

        Class<?>[] interfaces = classObj.getInterfaces();
        Class<?> superClass = classObj.getSuperclass();
        if (superClass != null) {
            Class<?>[] superInterfaces = getInterfaces(superClass);
            Class<?>[] newInterfaces = new Class[interfaces.length + superInterfaces.length];
            System.arraycopy(interfaces, 0, newInterfaces, 0, interfaces.length);
            System.arraycopy(superInterfaces, 0, newInterfaces, interfaces.length, superInterfaces.length);
            interfaces = newInterfaces;
        }

        return interfaces;
    }

}
