/*
 * Instruments the error methods of the slf4j binding classes and logback's Logger listed in a
 * static map, routing them to Slf4jInterceptor; addTag registers the "Exception" tag and touches
 * the shared ExceptionCollector.
 */
package com.rendarel.apm.plugin.exception;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.plugin.exception.common.collector.ExceptionCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * slf4j监听类
 * error方法触发日志收集
 */
@SuppressWarnings("serial")
public class Slf4jListener extends NamedListener {

    /**
     * Slf4jInterceptor looks up the intercepted class name here and uses the value to build its
     * log type and choose a version setter. Keys must therefore match the slash-separated class
     * names it receives, and values must be labels that interceptor checks.
     */
    public final static Map<String, String> INTERCEPTOR_CLASSES_MAP = new HashMap<String, String>();

    @Override
    public Set<String> getClasses() {
        return INTERCEPTOR_CLASSES_MAP.keySet();
    }

    static {
        INTERCEPTOR_CLASSES_MAP.put("org/slf4j/impl/Log4jLoggerAdapter" , "log4j");
        INTERCEPTOR_CLASSES_MAP.put("org/slf4j/impl/JDK14LoggerAdapter", "jdk14");
        INTERCEPTOR_CLASSES_MAP.put("org/slf4j/impl/JCLLoggerAdapter", "jcl");
        INTERCEPTOR_CLASSES_MAP.put("org/slf4j/impl/SimpleLogger", "simple");
        INTERCEPTOR_CLASSES_MAP.put("ch/qos/logback/classic/Logger", "logback");

    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> methods = new ArrayList<TransformerMethod>();
        TransformerMethod method = new TransformerMethod("error", null, "com.rendarel.apm.plugin.exception.interceptor.Slf4jInterceptor");
        methods.add(method);
        return methods;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Exception");
        ExceptionCollector.getInstance();
    }

}
