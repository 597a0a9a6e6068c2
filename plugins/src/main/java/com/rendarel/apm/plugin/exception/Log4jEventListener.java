/*
 * Registers log4j's LoggingEvent class for instrumentation and routes its constructor to
 * Log4jEventInterceptor, which copies the current trace ids into the log4j MDC as each event is
 * built; addTag registers the "Exception" tag and touches the shared ExceptionCollector.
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
 * log4j-LoggingEvent 监听类
 * 在调用LoggingEvent构造函数时，将trace信息写入MDC
 */

@SuppressWarnings("serial")
public class Log4jEventListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        // A new set is built on every call, holding the class name in slash-separated internal
        // form.
        Set<String> classes = new HashSet<String>();
        classes.add("org/apache/log4j/spi/LoggingEvent");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> methods = new ArrayList<TransformerMethod>();
        TransformerMethod method = new TransformerMethod("constructor", null, "com.rendarel.apm.plugin.exception.interceptor.Log4jEventInterceptor",true);
        methods.add(method);
        return methods;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Exception");
        ExceptionCollector.getInstance();

    }

}
