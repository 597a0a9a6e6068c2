/*
 * Registers Log4j2Interceptor on the logMessage method of four Log4j2 logger classes. It also tags
 * the plugin as "Exception" and names the logger fields the interceptor reads through
 * AttributeAccess.
 */
package com.rendarel.apm.plugin.exception.log4j2.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Log4j2Listener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<>();
        set.add("org/apache/logging/log4j/spi/AbstractLogger");
        set.add("org/apache/logging/log4j/simple/SimpleLogger");
        set.add("org/apache/logging/log4j/core/Logger");
        set.add("org/apache/logging/log4j/core/async/AsyncLogger");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> methods = new ArrayList<>();
        // Only logMessage is hooked. The interceptor expects its arguments to hold a Level at
        // index 1 and the message at index 3.
        TransformerMethod logMessageSafelyMethod = new TransformerMethod("logMessage", null,
                "com.rendarel.apm.plugin.exception.log4j2.interceptor.Log4j2Interceptor");
        methods.add(logMessageSafelyMethod);
        return methods;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Exception");
    }

    @Override
    public List<String> getFields() {
        // Log4j2Interceptor reads these fields by position: the logger name at index 0 and the
        // message factory at index 1. Reordering this list would break those casts.
        return Arrays.asList(new String[]{"name", "messageFactory"});
    }
}
