package com.rendarel.apm.integration.debugger.converters;

import com.huawei.cloud.profiler.pap.v1.Metadata;
import com.huawei.cloud.profiler.pap.v1.PDebuggerRequest;
import com.huawei.cloud.profiler.pap.v1.PDebuggerResponse;
import com.huawei.cloud.profiler.pap.v1.PayloadMetadata;
import com.taobao.arthas.core.command.model.StatusModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the converters of Arthas's results share: a reply carries its request's metadata and payload
 * metadata; a request without a result gets the failure reply.
 */
public class ArthasModelToPDebuggerConverter {

    /**
     * @param status the command's last status, or null when it gave none
     * @param expired true when the command ran past its time
     */
    public static PDebuggerResponse createFailureResponse(PDebuggerRequest request, StatusModel status, Boolean expired) {
        // A null expired counts as false.
        boolean timedOut = Boolean.TRUE.equals(expired);
        PDebuggerResponse.FailureResponse.Builder failure = PDebuggerResponse.FailureResponse.newBuilder()
                .setExpired(timedOut);
        if (status != null) {
            failure.setStatusCode(status.getStatusCode()).setMessage(text(status.getMessage()));
        } else {
            // No status means no code from the command, so -1 marks a failure made here, with a
            // message telling timeout from no result.
            failure.setStatusCode(-1).setMessage(timedOut ? "no result within the time allowed" : "no result");
        }
        PDebuggerResponse.Payload.Builder payload = PDebuggerResponse.Payload.newBuilder().setFailureResponse(failure);
        // The reply carries its request's payload metadata and metadata.
        return buildPDebuggerResponse(payload, request.getPayload().getPayloadMetadata(), request.getMetadata());
    }

    protected static PDebuggerResponse buildPDebuggerResponse(PDebuggerResponse.Payload.Builder payloadBuilder,
            PayloadMetadata payloadMetadata, Metadata metadata) {
        // The payload metadata is set into the payload builder before it is attached.
        return PDebuggerResponse.newBuilder()
                .setMetadata(metadata)
                .setPayload(payloadBuilder.setPayloadMetadata(payloadMetadata))
                .build();
    }

    /**
     * Protobuf setters refuse null: null becomes "".
     */
    protected static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * A null array gives an empty list, and null elements become "".
     */
    protected static List<String> texts(String[] values) {
        List<String> list = new ArrayList<String>();
        if (values != null) {
            for (String value : Arrays.asList(values)) {
                list.add(text(value));
            }
        }
        return list;
    }

    protected static PDebuggerResponse.StackTraceElement stackTraceElement(StackTraceElement element) {
        // Line numbers are passed as given, negative ones included. A missing file name shows as
        // "Unknown Source", as StackTraceElement.toString shows it.
        return PDebuggerResponse.StackTraceElement.newBuilder()
                .setClassName(text(element.getClassName()))
                .setMethodName(text(element.getMethodName()))
                .setLineNumber(element.getLineNumber())
                .setFileName(element.getFileName() != null ? element.getFileName() : "Unknown Source")
                .build();
    }
}
