/*
 * Turns a set of sc results into one reply. A model with class detail becomes a full ClassInfo
 * through classInfo, keyed by name and loader hash. A model with only class names adds a bare
 * entry for each name. The TreeMap orders the entries by key and drops repeats, keeping the later
 * one; an empty set gives a reply with no classes.
 */
package com.rendarel.apm.integration.debugger.converters;

import com.huawei.cloud.profiler.pap.v1.PDebuggerRequest;
import com.huawei.cloud.profiler.pap.v1.PDebuggerResponse;
import com.taobao.arthas.core.command.model.ClassDetailVO;
import com.taobao.arthas.core.command.model.FieldVO;
import com.taobao.arthas.core.command.model.SearchClassModel;

import java.util.Set;
import java.util.TreeMap;

/**
 * sc: one class entry for each class found (sorted by name), with its loader's hash, which jad and
 * vmtool ask for, and with -f its static fields.
 */
public class SearchClassModelToPDebuggerResponseConverter extends ArthasModelToPDebuggerConverter {

    public static PDebuggerResponse convert(Set<SearchClassModel> models, PDebuggerRequest request) {
        TreeMap<String, PDebuggerResponse.ClassInfo> classes = new TreeMap<String, PDebuggerResponse.ClassInfo>();
        for (SearchClassModel model : models) {
            ClassDetailVO detail = model.getClassInfo();
            if (detail != null) {
                PDebuggerResponse.ClassInfo info = classInfo(detail);
                classes.put(info.getName() + "@" + info.getClassLoaderHash(), info);
            } else if (model.getClassNames() != null) {
                for (String name : model.getClassNames()) {
                    classes.put(name, PDebuggerResponse.ClassInfo.newBuilder().setName(text(name)).build());
                }
            }
        }
        PDebuggerResponse.SearchClassResponse response = PDebuggerResponse.SearchClassResponse.newBuilder()
                .addAllClasses(classes.values()).build();
        PDebuggerResponse.Payload.Builder payload = PDebuggerResponse.Payload.newBuilder().setSearchClassResponse(response);
        return buildPDebuggerResponse(payload, request.getPayload().getPayloadMetadata(), request.getMetadata());
    }

    /**
     * The class name comes from the detail's getClassInfo. Each string passes through text and
     * each array through texts, so nulls arrive as empty strings and empty lists.
     */
    private static PDebuggerResponse.ClassInfo classInfo(ClassDetailVO detail) {
        PDebuggerResponse.ClassInfo.Builder info = PDebuggerResponse.ClassInfo.newBuilder()
                .setName(text(detail.getClassInfo()))
                .setSimpleName(text(detail.getSimpleName()))
                .setModifier(text(detail.getModifier()))
                .setCodeSource(text(detail.getCodeSource()))
                .setClassLoaderHash(text(detail.getClassLoaderHash()))
                .addAllClassLoaders(texts(detail.getClassloader()))
                .addAllSuperClasses(texts(detail.getSuperClass()))
                .addAllInterfaces(texts(detail.getInterfaces()))
                .addAllAnnotations(texts(detail.getAnnotations()))
                .setIsInterface(detail.isInterface())
                .setIsEnum(detail.isEnum())
                .setIsAnnotation(detail.isAnnotation())
                .setIsArray(detail.isArray());
        if (detail.getFields() != null) {
            for (FieldVO field : detail.getFields()) {
                // A field's value is taken out of its holder and turned to text by String.valueOf:
                // a static int 5 gives "5", and a missing holder or value gives the text "null",
                // not an empty string.
                Object value = field.getValue() == null ? null : field.getValue().getObject();
                info.addFields(PDebuggerResponse.FieldVO.newBuilder()
                        .setName(text(field.getName()))
                        .setType(text(field.getType()))
                        .setModifier(text(field.getModifier()))
                        .setValue(String.valueOf(value))
                        .setIsStatic(field.isStatic())
                        .addAllAnnotations(texts(field.getAnnotations())));
            }
        }
        return info.build();
    }
}
