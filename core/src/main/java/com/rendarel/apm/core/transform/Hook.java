/*
 * Holds the method selection of one interceptor and decides, for each candidate method or
 * constructor, whether it is hooked. A hook is built either from a TransformerMethod of a named
 * listener or from the method names a NoneNamedListener returns.
 */
package com.rendarel.apm.core.transform;

import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Which methods of a class one interceptor hooks.
 */
final class Hook {

    final String interceptor;

    /**
     * True only when built by ofNames with the listener's flag; such interceptors are registered
     * with a null class loader.
     */
    final boolean bootInterceptor;

    private final boolean constructor;

    private final String methodName;

    private final List<String> parameterTypes;

    private final Set<String> methodNames;

    private final Set<String> excludeMethods;

    private Hook(String interceptor, boolean bootInterceptor, boolean constructor, String methodName,
            List<String> parameterTypes, Set<String> methodNames, Set<String> excludeMethods) {
        this.interceptor = interceptor;
        this.bootInterceptor = bootInterceptor;
        this.constructor = constructor;
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
        this.methodNames = methodNames;
        this.excludeMethods = excludeMethods;
    }

    static Hook of(TransformerMethod method) {
        return new Hook(method.getInterceptor(), false, method.isConstructor(), method.getMethodName(),
                method.getParameterTypes(), null, method.getExcludeMethods());
    }

    /**
     * @param methodNames the names to hook, every method when empty
     */
    static Hook ofNames(String interceptor, boolean bootInterceptor, Set<String> methodNames) {
        // An empty name set becomes an empty exclude set, which matches every method; a non-empty
        // set leaves excludes null, so only the listed names match. A hook built here never
        // matches a constructor.
        return new Hook(interceptor, bootInterceptor, false, null, null, methodNames,
                methodNames.isEmpty() ? Collections.<String>emptySet() : null);
    }

    /**
     * @param parameters the parameter types in source form ("java.lang.String[]")
     */
    boolean matches(boolean isConstructor, String name, List<String> parameters) {
        if (isConstructor != constructor) {
            return false;
        }
        // When exclusions are set, name and parameter checks are skipped: every method or
        // constructor of the right kind that is not excluded matches.
        if (excludeMethods != null) {
            return !excludeMethods.contains(name);
        }
        if (methodNames != null) {
            return methodNames.contains(name);
        }
        // Constructor hooks ignore the name, so only the parameter list narrows which constructors
        // match.
        if (!constructor && !name.equals(methodName)) {
            return false;
        }
        // With no parameter list, every overload of the name matches.
        if (parameterTypes == null) {
            return true;
        }
        if (parameterTypes.size() != parameters.size()) {
            return false;
        }
        for (int i = 0; i < parameters.size(); i++) {
            // Hook types may use either array notation; sourceForm normalizes them before they are
            // compared with the names taken from the descriptor.
            if (!parameters.get(i).equals(Descriptors.sourceForm(parameterTypes.get(i)))) {
                return false;
            }
        }
        return true;
    }
}
