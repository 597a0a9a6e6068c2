// Stands in for the FunctionGraph Java runtime's loaded function: the method that the plug-in's ProcessInvokeInterceptor
// names its rows and spans after.
package com.huawei.function.runtime.context;

import java.lang.reflect.Method;

public class FunctionInstance {

    private static volatile Method functionMethod;

    public static Method getFunctionMethod() {
        return functionMethod;
    }

    public static void setFunctionMethod(Method method) {
        functionMethod = method;
    }
}
