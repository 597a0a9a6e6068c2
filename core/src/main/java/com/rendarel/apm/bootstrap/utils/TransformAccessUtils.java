/*
 * Keeps key-value pairs on objects that implement TransformAccess, using a synchronized HashMap
 * stored in their single lops attribute slot. Saving creates the map on first use. The get and
 * remove calls only read an existing map and never create one.
 */
package com.rendarel.apm.bootstrap.utils;

import com.rendarel.apm.bootstrap.TransformAccess;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps a map in an instrumented object's attribute slot.
 */
public final class TransformAccessUtils {

    private TransformAccessUtils() {
    }

    @SuppressWarnings("unchecked")
    public static void saveToLopsAttributeMap(Object obj, String key, Object value) {
        // Objects without the interface, and null keys, are ignored without notice.
        if (!(obj instanceof TransformAccess) || key == null) {
            return;
        }
        TransformAccess access = (TransformAccess) obj;
        // Locking on the object makes the check-then-create step atomic, so two first saves on one
        // object share one map.
        synchronized (obj) {
            Object attribute = access.getLopsAttribute();
            // A slot holding anything other than a Map is replaced, and its old value is lost.
            if (!(attribute instanceof Map)) {
                // null values allowed: callers such as Californium's CoapUtils put thread values that may be unset
                attribute = Collections.synchronizedMap(new HashMap<String, Object>());
                access.setLopsAttribute(attribute);
            }
            ((Map<String, Object>) attribute).put(key, value);
        }
    }

    public static Object getFromLopsAttributeMap(Object obj, String key) {
        Map<?, ?> map = getMap(obj);
        // A missing map gives null, the same as an absent key or a stored null value.
        return map == null ? null : map.get(key);
    }

    public static Object getFromAndRemoveLopsAttributeMap(Object obj, String key) {
        Map<?, ?> map = getMap(obj);
        // The value is removed as it is returned, so a second call for the same key gives null.
        return map == null ? null : map.remove(key);
    }

    /**
     * Shared by both readers: null unless obj implements TransformAccess and its slot holds a Map.
     */
    private static Map<?, ?> getMap(Object obj) {
        if (obj instanceof TransformAccess) {
            Object attribute = ((TransformAccess) obj).getLopsAttribute();
            if (attribute instanceof Map) {
                return (Map<?, ?>) attribute;
            }
        }
        return null;
    }
}
