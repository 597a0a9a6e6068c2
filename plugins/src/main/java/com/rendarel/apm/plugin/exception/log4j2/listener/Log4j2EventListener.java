/*
 * Registers Log4jLogEventInterceptor on the constructors of Log4j2's Log4jLogEvent class, so that
 * constructed log events pass through its onFinally and receive trace ids.
 */
package com.rendarel.apm.plugin.exception.log4j2.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Log4j2EventListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<>();
        // Class names use the internal, slash-separated JVM form.
        set.add("org/apache/logging/log4j/core/impl/Log4jLogEvent");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> methods = new ArrayList<>();
        // The interceptor is named by its fully qualified class name as a string, not referenced
        // as a class.
        TransformerMethod logMessageSafelyMethod = new TransformerMethod("Constructor", null,
                "com.rendarel.apm.plugin.exception.log4j2.interceptor.Log4jLogEventInterceptor", true);
        methods.add(logMessageSafelyMethod);
        return methods;
    }
}
