// Stands in for the FunctionGraph Java runtime's load request (a protobuf message there): the function's
// environment, "func-KEY=VALUE" entries, as the plug-in's LoadFunctionInterceptor reads it, and here the function
// to load.
package com.huawei.function.runtime.rpc.generate;

import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.ProtocolStringList;

import java.lang.reflect.Method;
import java.util.List;

public class LoadRequest {

    private final Method function;

    private final ProtocolStringList funcEnvs;

    public LoadRequest(Method function, List<String> funcEnvs) {
        this.function = function;
        this.funcEnvs = new LazyStringArrayList(funcEnvs);
    }

    public Method getFunction() {
        return function;
    }

    public ProtocolStringList getFuncEnvsList() {
        return funcEnvs;
    }
}
