// Stands in for the FunctionGraph Java runtime's request handler, whose three methods the FunctionGraph plug-in hooks, called in
// this order: loadFunction, initializeFunction, then processInvoke for each call. Here the loaded function is
// a public static method that takes the event as a String.
package com.huawei.services.runtime.action;

import com.huawei.function.runtime.context.FunctionInstance;
import com.huawei.function.runtime.rpc.generate.InitializerRequest;
import com.huawei.function.runtime.rpc.generate.InvokeRequest;
import com.huawei.function.runtime.rpc.generate.LoadRequest;

public class RuntimeServerHandler {

    public void loadFunction(LoadRequest request) {
        FunctionInstance.setFunctionMethod(request.getFunction());
    }

    public void initializeFunction(InitializerRequest request) {
    }

    /**
     * @throws java.lang.reflect.InvocationTargetException when the function throws
     */
    public Object processInvoke(InvokeRequest request) throws Exception {
        return FunctionInstance.getFunctionMethod().invoke(null, request.getEvent().toStringUtf8());
    }
}
