/*
 * Gathers sm results into one reply. Each model's method info becomes a MethodInfo, with null
 * texts made empty and null arrays made empty lists. A TreeMap holds the entries, so the reply
 * lists them in key order. An empty set gives a reply with no methods, not a failure.
 */
package com.rendarel.apm.integration.debugger.converters;

import com.huawei.cloud.profiler.pap.v1.PDebuggerRequest;
import com.huawei.cloud.profiler.pap.v1.PDebuggerResponse;
import com.taobao.arthas.core.command.model.MethodVO;
import com.taobao.arthas.core.command.model.SearchMethodModel;

import java.util.Set;
import java.util.TreeMap;

/**
 * sm: one method entry for each method found, sorted by class, name and descriptor.
 */
public class MethodModelToPDebuggerResponseConverter extends ArthasModelToPDebuggerConverter {

    public static PDebuggerResponse convert(Set<SearchMethodModel> models, PDebuggerRequest request) {
        TreeMap<String, PDebuggerResponse.MethodInfo> methods = new TreeMap<String, PDebuggerResponse.MethodInfo>();
        for (SearchMethodModel model : models) {
            MethodVO method = model.getMethodInfo();
            // A model without method info adds nothing to the reply.
            if (method == null) {
                continue;
            }
            PDebuggerResponse.MethodInfo info = PDebuggerResponse.MethodInfo.newBuilder()
                    .setDeclaringClass(text(method.getDeclaringClass()))
                    .setMethodName(text(method.getMethodName()))
                    .setModifier(text(method.getModifier()))
                    .addAllAnnotations(texts(method.getAnnotations()))
                    .addAllParameters(texts(method.getParameters()))
                    .setReturnType(text(method.getReturnType()))
                    .addAllExceptions(texts(method.getExceptions()))
                    .setClassLoaderHash(text(method.getClassLoaderHash()))
                    .setConstructor(method.isConstructor())
                    .setMethodDescriptor(text(method.getDescriptor()))
                    .build();
            // The key is class@loaderHash, a space, then name and descriptor, for example
            // "com.a.B@7f31 run()V". Overloads differ by descriptor and one class in two loaders
            // differs by hash, while the same method reported twice is kept once, the later one
            // winning.
            methods.put(info.getDeclaringClass() + "@" + info.getClassLoaderHash() + " " + info.getMethodName()
                    + info.getMethodDescriptor(), info);
        }
        PDebuggerResponse.SearchMethodResponse response = PDebuggerResponse.SearchMethodResponse.newBuilder()
                .addAllMethods(methods.values()).build();
        PDebuggerResponse.Payload.Builder payload = PDebuggerResponse.Payload.newBuilder().setSearchMethodResponse(response);
        return buildPDebuggerResponse(payload, request.getPayload().getPayloadMetadata(), request.getMetadata());
    }
}
