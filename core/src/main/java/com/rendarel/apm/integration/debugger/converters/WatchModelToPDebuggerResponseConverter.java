/*
 * Converts an Arthas watch result into a PDebuggerResponse that carries a WatchResponse. The
 * watched value is a list with fixed positions: the parameter array, the return value, the thrown
 * exception, the target object, and then any extra expressions. createWatchResponse pulls these
 * apart and serializes each one to JSON text through ArthasSerializationHelper. Each part is
 * labelled with a path under "data.result." and uses its own depth from the request's WatchDepths.
 * Watch metadata such as cost, type and access point is copied beside the result, and convert
 * wraps everything with the inherited buildPDebuggerResponse.
 */
package com.rendarel.apm.integration.debugger.converters;

import com.huawei.cloud.profiler.pap.v1.PDebuggerRequest;
import com.huawei.cloud.profiler.pap.v1.PDebuggerResponse;
import com.rendarel.apm.integration.debugger.service.message.Requests;
import com.taobao.arthas.core.command.model.WatchModel;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

public class WatchModelToPDebuggerResponseConverter extends ArthasModelToPDebuggerConverter {

    /**
     * The root of every JSON path built here; getJsonPathPrefix appends a suffix such as
     * "params[0]" to give "data.result.params[0]".
     */
    private static final String JSON_OBJ_PREFIX = "data.result.";

    public static PDebuggerResponse convert(WatchModel arthasWatchModel, PDebuggerRequest request,
                                            Requests.WatchDepths watchDepths, int maxIterableElements, int maxStringLength) {
        PDebuggerResponse.WatchResponse watchModelResponse = createWatchResponse(arthasWatchModel, watchDepths, maxIterableElements, maxStringLength);
        PDebuggerResponse.Payload.Builder payloadBuilder = PDebuggerResponse.Payload.newBuilder().setWatchResponse(watchModelResponse);
        return buildPDebuggerResponse(payloadBuilder, request.getPayload().getPayloadMetadata(), request.getMetadata());
    }

    private static String convertObject(String jpath, Object object, int depth, int maxIterableElements, int maxStringLength) {
        ArthasSerializationHelper serializer = new ArthasSerializationHelper();
        String objectAsJson = serializer.serializeObject(jpath, object, depth, maxIterableElements, maxStringLength);
        return objectAsJson;
    }

    private static String getJsonPathPrefix(String postfix) {
        return JSON_OBJ_PREFIX + postfix;
    }

    private static PDebuggerResponse.WatchResponse createWatchResponse(WatchModel watchModel, Requests.WatchDepths watchDepths, int maxIterableElements, int maxStringLength) {
        // The value must be a List of at least four entries whose entry 0 is an Object[],
        // otherwise the casts and index reads fail.
        List<Object> instances = (List<Object>) watchModel.getValue().getObject();
        List<Object> params = Arrays.asList((Object[])instances.get(0));
        Object returnObject = instances.get(1);
        Object throwException = instances.get(2);
        Object target = instances.get(3);
        // expressions start from 5th element

        PDebuggerResponse.WatchResponse.Builder builder = PDebuggerResponse.WatchResponse.newBuilder()
                .setCost(watchModel.getCost())
                .setSizeLimit(watchModel.getSizeLimit())
                .setType(watchModel.getType())
                .setAccessPoint(watchModel.getAccessPoint())
                .setClassName(watchModel.getClassName())
                .setMethodName(watchModel.getMethodName());

        PDebuggerResponse.WatchResult.Builder watchResultBuilder = PDebuggerResponse.WatchResult.newBuilder();

        // Each parameter is serialized separately and in order, with its index in the path; an
        // empty array adds nothing.
        if (!ObjectUtils.isEmpty(params)) {
            for (int i = 0; i < params.size(); i++) {
                String jsonParam = convertObject(getJsonPathPrefix("params[" + i + "]"),
                        params.get(i), watchDepths.getParams(), maxIterableElements, maxStringLength
                );
                watchResultBuilder.addParams(jsonParam);
            }
        }
        // ObjectUtils.isEmpty treats null, and also empty strings, collections, arrays and maps,
        // as empty. So a method that returns "" or an empty list leaves returnObject unset.
        if (!ObjectUtils.isEmpty(returnObject)) {
            String jsonReturnObj = convertObject(getJsonPathPrefix("returnObject"),
                    returnObject, watchDepths.getReturnObj(), maxIterableElements, maxStringLength);
            watchResultBuilder.setReturnObject(jsonReturnObj);
        }
        if (!ObjectUtils.isEmpty(throwException)) {
            // For the exception, -1 is passed in place of the requested depth and element limit;
            // only the string length limit comes from the caller.
            String jsonThrowExp = convertObject(getJsonPathPrefix("thrownException"),
                    throwException, -1, -1, maxStringLength);
            watchResultBuilder.setThrownException(jsonThrowExp);
        }
        if (!ObjectUtils.isEmpty(target)) {
            String jsonTarget = convertObject(getJsonPathPrefix("target"),
                    target, watchDepths.getTarget(), maxIterableElements, maxStringLength);
            watchResultBuilder.setTarget(jsonTarget);
        }

        // Entries from index 4 onward are watch expressions, numbered from 0 in the path. With six
        // entries, index 4 becomes "expression[0]" and index 5 becomes "expression[1]".
        if (instances.size() > 4) {
            for (int i = 4; i < instances.size(); i++) {
                String jpathRoot = getJsonPathPrefix("expression[" + (i-4) + "]");
                String jsonValue = convertObject(jpathRoot,
                        instances.get(i), watchDepths.getExpression(), maxIterableElements, maxStringLength);
                watchResultBuilder.addExpression(jsonValue);
            }
        }
        builder.setResult(watchResultBuilder.build());
        return builder.build();
    }
}
