/*
 * Declares which commons-logging logger implementation classes the agent instruments and which of
 * their methods get interceptors. The constructor taking a single String goes to
 * CommonLogConstructorInterceptor, and the one- and two-argument error and fatal overloads go to
 * CommonLogInterceptor. getClasses exposes the keys of a static map that is filled once in a
 * static block, and addTag registers the "Exception" tag and touches the shared
 * ExceptionCollector.
 */
package com.rendarel.apm.plugin.exception;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.plugin.exception.common.collector.ExceptionCollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * commons-logging监听类
 * 当commons-logging调用error、fatal时，进行异常收集
 */
@SuppressWarnings("serial")
public class CommonLogListener extends NamedListener {

    /**
     * Keys are class names in JVM internal form, with slashes instead of dots, which is the form
     * getClasses hands out; each value is a short label for that implementation. The map is public
     * and mutable, so an entry added elsewhere widens the set of instrumented classes.
     */
    public final static Map<String, String> STRING_STRING_HASH_MAP = new HashMap<String, String>();

    @Override
    public Set<String> getClasses() {
        // Returns a live view of the map's keys rather than a copy, so later changes to the map
        // show through.
        return STRING_STRING_HASH_MAP.keySet();
    }

    static {
        STRING_STRING_HASH_MAP.put("org/apache/commons/logging/impl/AvalonLogger"
                , "avalon");
        STRING_STRING_HASH_MAP.put("org/apache/commons/logging/impl/Jdk13LumberjackLogger"
                , "jdk13");
        STRING_STRING_HASH_MAP.put("org/apache/commons/logging/impl/Jdk14Logger"
                , "jdk14");
        STRING_STRING_HASH_MAP.put("org/apache/commons/logging/impl/Log4JLogger"
                , "log4j");
        STRING_STRING_HASH_MAP.put("org/apache/commons/logging/impl/LogKitLogger"
                , "logkit");
        STRING_STRING_HASH_MAP.put("org/apache/commons/logging/impl/SimpleLog"
                , "simple");
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> methods = new ArrayList<TransformerMethod>();
        // Parameter lists are fully qualified type names that pick the overload by signature; here
        // only the constructor taking one String is targeted.
        TransformerMethod constructor = new TransformerMethod("constructor", Arrays.asList(new String[]{"java.lang.String"})
                , "com.rendarel.apm.plugin.exception.interceptor.CommonLogConstructorInterceptor", true);
        methods.add(constructor);
        TransformerMethod method = new TransformerMethod("error", Arrays.asList(new String[]{"java.lang.Object"})
                , "com.rendarel.apm.plugin.exception.interceptor.CommonLogInterceptor");
        methods.add(method);
        TransformerMethod method2 = new TransformerMethod("error", Arrays.asList(new String[]{"java.lang.Object", "java.lang.Throwable"})
                , "com.rendarel.apm.plugin.exception.interceptor.CommonLogInterceptor");
        methods.add(method2);
        TransformerMethod method3 = new TransformerMethod("fatal", Arrays.asList(new String[]{"java.lang.Object"})
                , "com.rendarel.apm.plugin.exception.interceptor.CommonLogInterceptor");
        methods.add(method3);
        TransformerMethod method4 = new TransformerMethod("fatal", Arrays.asList(new String[]{"java.lang.Object", "java.lang.Throwable"})
                , "com.rendarel.apm.plugin.exception.interceptor.CommonLogInterceptor");
        methods.add(method4);
        return methods;
    }

    @Override
    public boolean hasAttribute() {
        return true;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Exception");
        // getInstance is called for its side effect; the returned instance is not kept.
        ExceptionCollector.getInstance();
    }

}
