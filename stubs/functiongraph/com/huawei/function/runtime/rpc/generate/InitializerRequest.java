// Stands in for the FunctionGraph Java runtime's initializer request, which the FunctionGraph plug-in names only as the parameter
// type of the hooked method.
package com.huawei.function.runtime.rpc.generate;

public class InitializerRequest {
}
