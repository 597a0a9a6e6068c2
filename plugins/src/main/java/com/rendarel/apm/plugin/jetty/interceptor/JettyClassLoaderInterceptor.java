/*
 * After WebAppContext.loadServerClasses returns, adds an exclusion for the com.rendarel.apm.
 * package to the context's server classpath pattern; onStart and onError do nothing.
 */
package com.rendarel.apm.plugin.jetty.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;

import org.eclipse.jetty.webapp.ClasspathPattern;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * 处理类加载问题
 */
public class JettyClassLoaderInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object host, Object[] args, String className, String method_name) {
        return null;
    }

    @Override
    public void onError(Object host, Object[] args, Throwable t, String className, String method_name) {
    }

    @Override
    public void onFinally(Object host, Object[] args, Object ret, String className, String method_name) {
        try {
            // The cast assumes the host is the intercepted WebAppContext; any failure is caught
            // and only logged as a warning, so it never propagates into Jetty.
            ClasspathPattern serverClass = ((WebAppContext)host).getServerClasspathPattern();
            if(serverClass != null) {
                // In Jetty's pattern syntax the leading minus marks an exclusion, so agent classes
                // are not hidden from the web application as server classes.
                serverClass.add("-com.rendarel.apm.");
            }
        }catch (Throwable e) {
            LogFactory.getLogger().log(Level.WARNING , "JettyClassLoaderInterceptor onFinally error:" + e.getMessage());
        }
    }
}
