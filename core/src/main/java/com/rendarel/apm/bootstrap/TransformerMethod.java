package com.rendarel.apm.bootstrap;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * One hook: a method name (a label for constructors) with its parameter types, null for every
 * overload, and the interceptor's class name.
 */
public class TransformerMethod {

    private final String methodName;

    private final List<String> parameterTypes;

    private final String interceptor;

    private final boolean constructor;

    private final Set<String> excludeMethods;

    /**
     * Hooks a plain method; parameterTypes of null matches every overload of the name.
     */
    public TransformerMethod(String methodName, List<String> parameterTypes, String interceptor) {
        this(methodName, parameterTypes, interceptor, false);
    }

    public TransformerMethod(String methodName, List<String> parameterTypes, String interceptor,
            boolean constructor) {
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
        // Trimmed so leading or trailing spaces never reach the class name; null stays null.
        this.interceptor = interceptor == null ? null : interceptor.trim();
        this.constructor = constructor;
        // Null only in this form; the exclude form never leaves it null, so a caller can tell the
        // two forms apart by it.
        this.excludeMethods = null;
    }

    /**
     * Hooks every method of the class whose name is not excluded; constructors are not included.
     */
    public TransformerMethod(String methodName, String interceptor, Set<String> excludeMethods,
            boolean constructor) {
        this.methodName = methodName;
        this.parameterTypes = null;
        this.interceptor = interceptor == null ? null : interceptor.trim();
        this.constructor = false;
        // An absent exclude set becomes empty, so every method of the class is hooked.
        this.excludeMethods = excludeMethods == null ? Collections.<String>emptySet() : excludeMethods;
    }

    public String getMethodName() {
        return methodName;
    }

    public List<String> getParameterTypes() {
        return parameterTypes;
    }

    public String getInterceptor() {
        return interceptor;
    }

    public boolean isConstructor() {
        return constructor;
    }

    public Set<String> getExcludeMethods() {
        return excludeMethods;
    }
}
