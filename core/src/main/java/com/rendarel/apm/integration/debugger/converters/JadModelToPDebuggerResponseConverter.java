/*
 * Builds the debugger reply for a jad result. The location and source are always set, with null
 * becoming an empty string, and the reply carries the request's metadata and payload metadata
 * through buildPDebuggerResponse.
 */
package com.rendarel.apm.integration.debugger.converters;

import com.huawei.cloud.profiler.pap.v1.PDebuggerRequest;
import com.huawei.cloud.profiler.pap.v1.PDebuggerResponse;
import com.taobao.arthas.core.command.model.ClassVO;
import com.taobao.arthas.core.command.model.JadModel;

/**
 * jad: the decompiled source, with the class, its loader's hash and where it was loaded from.
 */
public class JadModelToPDebuggerResponseConverter extends ArthasModelToPDebuggerConverter {

    public static PDebuggerResponse convert(JadModel model, PDebuggerRequest request) {
        ClassVO classInfo = model.getClassInfo();
        PDebuggerResponse.JadResponse.Builder response = PDebuggerResponse.JadResponse.newBuilder()
                .setLocation(text(model.getLocation()))
                .setSource(text(model.getSource()));
        // Without class info, the class name and loader hash stay unset, which protobuf reads as
        // empty strings.
        if (classInfo != null) {
            response.setClassName(text(classInfo.getName())).setClassLoaderHash(text(classInfo.getClassLoaderHash()));
        }
        PDebuggerResponse.Payload.Builder payload = PDebuggerResponse.Payload.newBuilder().setJadResponse(response);
        return buildPDebuggerResponse(payload, request.getPayload().getPayloadMetadata(), request.getMetadata());
    }
}
