/*
 * Registers logback's classic LoggingEvent class for instrumentation and sends its constructor to
 * LogbackEventInterceptor, which writes the current trace ids into the MDC as each event is
 * created. addTag registers the "Exception" tag and touches the shared ExceptionCollector.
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
 * logback-LoggingEvent 监听类
 */
@SuppressWarnings("serial")
public class LogbackEventListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        // The class name is given in slash-separated internal form, and a new set is returned on
        // each call.
        classes.add("ch/qos/logback/classic/spi/LoggingEvent");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> methods = new ArrayList<TransformerMethod>();
        TransformerMethod method = new TransformerMethod("constructor", null, "com.rendarel.apm.plugin.exception.interceptor.LogbackEventInterceptor",true);
        methods.add(method);
        return methods;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Exception");
        ExceptionCollector.getInstance();
    }

}
