/*
 * Builds the reset reply from the affect counts of Arthas's reset result and wraps it with the
 * request's metadata and payload metadata.
 */
package com.rendarel.apm.integration.debugger.converters;

import com.huawei.cloud.profiler.pap.v1.PDebuggerRequest;
import com.huawei.cloud.profiler.pap.v1.PDebuggerResponse;
import com.taobao.arthas.core.command.model.EnhancerAffectVO;
import com.taobao.arthas.core.command.model.ResetModel;

/**
 * reset: how many classes and methods were restored, and in how many ms.
 */
public class ResetModelToPDebuggerResponseConverter extends ArthasModelToPDebuggerConverter {

    public static PDebuggerResponse convert(ResetModel model, PDebuggerRequest request) {
        PDebuggerResponse.ResetResponse.Builder response = PDebuggerResponse.ResetResponse.newBuilder();
        EnhancerAffectVO affect = model.getAffect();
        // Without an affect, the class count, method count and cost stay at protobuf's default of
        // 0, so such a reply looks the same as one where nothing was reset.
        if (affect != null) {
            response.setClassCount(affect.getClassCount()).setMethodCount(affect.getMethodCount()).setCost(affect.getCost());
        }
        PDebuggerResponse.Payload.Builder payload = PDebuggerResponse.Payload.newBuilder().setResetResponse(response);
        return buildPDebuggerResponse(payload, request.getPayload().getPayloadMetadata(), request.getMetadata());
    }
}
