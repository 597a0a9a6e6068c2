/*
 * Builds PDebuggerResponses from an Arthas vmtool result in three forms. convertToList treats the
 * value as an array of instances and reports each one by class name and hash code. convert lists
 * the declared fields of one object through fetchInstanceFields, which opens each field for the
 * moment with withFieldGrantedAccess and renders its value with getValue. convertInstance
 * serializes one object to JSON text with ArthasSerializationHelper under depth and size limits
 * given by the caller. Each form wraps its payload with the inherited buildPDebuggerResponse,
 * using the request's payload metadata and metadata.
 */
package com.rendarel.apm.integration.debugger.converters;

import com.huawei.cloud.profiler.pap.v1.PDebuggerRequest;
import com.huawei.cloud.profiler.pap.v1.PDebuggerResponse;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.taobao.arthas.core.command.model.VmToolModel;
import com.taobao.arthas.core.util.StringUtils;
import com.taobao.arthas.core.util.TypeRenderUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VmToolModelToPDebuggerResponseConverter extends ArthasModelToPDebuggerConverter {
    private static final Logger logger = LogFactory.getLogger();

    public static PDebuggerResponse convertToList(VmToolModel vmToolModel, PDebuggerRequest request) {
        PDebuggerResponse.InstancesResponse instancesResponse = createInstancesResponse(vmToolModel);
        PDebuggerResponse.Payload.Builder payloadBuilder = PDebuggerResponse.Payload.newBuilder().setInstancesResponse(instancesResponse);
        return buildPDebuggerResponse(payloadBuilder, request.getPayload().getPayloadMetadata(), request.getMetadata());
    }

    private static PDebuggerResponse.InstancesResponse createInstancesResponse(VmToolModel vmToolModel) {
        List<PDebuggerResponse.InstancesResponse.SingleInstance> singleInstancesList = new ArrayList<>();
        // The value must be an Object[], otherwise the cast fails. The instances keep the array's
        // order.
        List<Object> instances = Arrays.asList((Object[]) vmToolModel.getValue().getObject());
        for (Object instance: instances) {
            PDebuggerResponse.InstancesResponse.SingleInstance singleInstance = PDebuggerResponse.InstancesResponse.SingleInstance.newBuilder()
                    .setType(instance.getClass().getName())
                    .setValue(instance.getClass().getName() + "@" + instance.hashCode())
                    .build();
            singleInstancesList.add(singleInstance);
        }
        return PDebuggerResponse.InstancesResponse.newBuilder().addAllValue(singleInstancesList).build();
    }

    /**
     * Only fields declared by the object's runtime class are listed, because getDeclaredFields
     * leaves out inherited ones. The type comes from getTypeName, so an array type shows as, for
     * example, "int[]".
     */
    public static PDebuggerResponse convert(VmToolModel result, PDebuggerRequest request){
        Object instance = result.getValue().getObject();
        PDebuggerResponse.ObjectResponse objectResponse = PDebuggerResponse.ObjectResponse.newBuilder()
                .setType(instance.getClass().getTypeName())
                .addAllFields(fetchInstanceFields(instance)).build();
        PDebuggerResponse.Payload.Builder payloadBuilder = PDebuggerResponse.Payload.newBuilder().setObjectResponse(objectResponse);

        return buildPDebuggerResponse(payloadBuilder, request.getPayload().getPayloadMetadata(), request.getMetadata());
    }


    /**
     * Each field is handled on its own. An exception while reading or rendering one field is
     * caught and printed, that field is left out, and the loop goes on with the rest. Static
     * fields are included and flagged through isStatic, and the modifiers become one string
     * separated by commas.
     */
    public static Iterable<PDebuggerResponse.FieldVO> fetchInstanceFields(Object instance){
        List<PDebuggerResponse.FieldVO> fields = new ArrayList<>();
        for (Field field : instance.getClass().getDeclaredFields()) {
            withFieldGrantedAccess(field, () -> {
                try {
                    String modifier;
                    boolean isStatic = false;
                    if (Modifier.isStatic(field.getModifiers())) {
                        isStatic = true;
                    }

                    modifier = StringUtils.modifier(field.getModifiers(), ',');

                    String[] annotations = TypeRenderUtils.getAnnotations(field.getAnnotations());

                    PDebuggerResponse.FieldVO fieldVO = PDebuggerResponse.FieldVO.newBuilder().setName(field.getName())
                            .setType(field.getType().getTypeName()).setModifier(modifier)
                            .setValue(getValue(instance, field)).setIsStatic(isStatic)
                            .addAllAnnotations(Arrays.asList(annotations))
                            .build();
                    fields.add(fieldVO);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Failed to serialize field");
                    e.printStackTrace();
                }
            });
        }
        return fields;
    }

    /**
     * Accessibility is switched back off in finally only when it was off beforehand. A field that
     * was already accessible stays that way, and a codeBlock that throws still leaves the field
     * closed again.
     */
    private static void withFieldGrantedAccess(Field field, Runnable codeBlock) {
        boolean isAccessibleStatus = field.isAccessible();
        try {
            if (!isAccessibleStatus) {
                field.setAccessible(true);
            }
            codeBlock.run();
        } finally {
            if (!isAccessibleStatus) {
                field.setAccessible(false);
            }
        }
    }

    private static String getValue(Object instance, Field field) throws IllegalAccessException {
        String value;
        boolean isTypeList = field.getType().getTypeName().equals("java.util.List") ||
                List.class.isAssignableFrom(field.getType().getClass());
        // For List, join the first elements with a comma
        if (isTypeList) {
            List list = (List) field.get(instance);
            // At most the first 100 list elements are joined. For example, a list of 250 elements
            // gives elements 0 to 99 separated by ", ".
            value = org.apache.commons.lang3.StringUtils.join(list.subList(0, Math.min(list.size(), 100)), ", ");
        } else {
            // String.valueOf turns a null field value into the text "null".
            value = String.valueOf(field.get(instance));
        }
        return value;
    }

    private static String convertObject(String jpath, Object object, int depth, int maxIterableElements, int maxStringLength) {
        // A new serializer is created for each call; jpath names the root path of the JSON output.
        ArthasSerializationHelper serializer = new ArthasSerializationHelper();
        String objectAsJson = serializer.serializeObject(jpath, object, depth, maxIterableElements, maxStringLength);
        return objectAsJson;
    }

    public static PDebuggerResponse convertInstance(VmToolModel arthasModel, PDebuggerRequest request,
                                                    int maxDepth, int maxIterableElements, int maxStringLength) {
        Object instance = arthasModel.getValue().getObject();
        // Serializes the whole object under the root path "data.result" with the caller's limits
        // on depth, on elements per iterable and on string length, and returns the JSON text as
        // the result.
        String instanceAsJson = convertObject("data.result",
                instance, maxDepth, maxIterableElements, maxStringLength);
        PDebuggerResponse.InstanceResponse protoInstance = PDebuggerResponse.InstanceResponse.newBuilder()
                .setResult(instanceAsJson).build();
        PDebuggerResponse.Payload.Builder payloadBuilder = PDebuggerResponse.Payload.newBuilder().setInstanceResponse(protoInstance);

        return buildPDebuggerResponse(payloadBuilder, request.getPayload().getPayloadMetadata(), request.getMetadata());
    }
}
