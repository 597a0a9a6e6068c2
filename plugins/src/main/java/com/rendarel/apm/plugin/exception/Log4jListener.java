/*
 * Instruments log4j's Category class so that its error, fatal and log methods run
 * Log4jInterceptor, each entry passing null instead of a parameter list; addTag registers the
 * "Exception" tag and touches the shared ExceptionCollector.
 */
package com.rendarel.apm.plugin.exception;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.plugin.exception.common.collector.ExceptionCollector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * log4j监听类
 * error，fatal，log函数调用会触发上送日志
 */
@SuppressWarnings("serial")
public class Log4jListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        // Category is named rather than Logger because in log4j 1.x Logger extends Category, where
        // these logging methods are declared.
        classes.add("org/apache/log4j/Category");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> methods = new ArrayList<TransformerMethod>();
        TransformerMethod method = new TransformerMethod("error", null, "com.rendarel.apm.plugin.exception.interceptor.Log4jInterceptor");
        methods.add(method);
        TransformerMethod method2 = new TransformerMethod("fatal", null, "com.rendarel.apm.plugin.exception.interceptor.Log4jInterceptor");
        methods.add(method2);
        // log is included alongside error and fatal, so calls made through the generic log method
        // also reach Log4jInterceptor, which receives the method name with each call.
        TransformerMethod method3 = new TransformerMethod("log", null, "com.rendarel.apm.plugin.exception.interceptor.Log4jInterceptor");
        methods.add(method3);
        return methods;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Exception");
        ExceptionCollector.getInstance();
    }

}
