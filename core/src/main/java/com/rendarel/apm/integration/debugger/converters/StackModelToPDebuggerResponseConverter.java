/*
 * Builds the stack reply for one call: thread details, cost and class loader from the model, then
 * each frame of its stack trace in order. The reply is wrapped with the request's metadata and
 * payload metadata.
 */
package com.rendarel.apm.integration.debugger.converters;

import com.huawei.cloud.profiler.pap.v1.PDebuggerRequest;
import com.huawei.cloud.profiler.pap.v1.PDebuggerResponse;
import com.taobao.arthas.core.command.model.StackModel;

/**
 * stack: the thread and the call stack of one call of the method.
 */
public class StackModelToPDebuggerResponseConverter extends ArthasModelToPDebuggerConverter {

    public static PDebuggerResponse convert(StackModel model, PDebuggerRequest request) {
        // The timestamp is the model's Date in milliseconds since the epoch, or 0 when the model
        // has none.
        PDebuggerResponse.StackResponse.Builder response = PDebuggerResponse.StackResponse.newBuilder()
                .setTimestamp(model.getTs() == null ? 0L : model.getTs().getTime())
                .setCost(model.getCost())
                .setThreadName(text(model.getThreadName()))
                .setThreadId(text(model.getThreadId()))
                .setDaemon(model.isDaemon())
                .setPriority(model.getPriority())
                .setClassLoader(text(model.getClassloader()));
        // A null stack trace gives an empty list. Each frame goes through stackTraceElement, which
        // writes "Unknown Source" when the file name is missing.
        if (model.getStackTrace() != null) {
            for (StackTraceElement element : model.getStackTrace()) {
                response.addStackTrace(stackTraceElement(element));
            }
        }
        PDebuggerResponse.Payload.Builder payload = PDebuggerResponse.Payload.newBuilder().setStackResponse(response);
        return buildPDebuggerResponse(payload, request.getPayload().getPayloadMetadata(), request.getMetadata());
    }
}
