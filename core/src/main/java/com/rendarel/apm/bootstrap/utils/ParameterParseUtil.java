package com.rendarel.apm.bootstrap.utils;

import com.rendarel.apm.bootstrap.api.APIService;

import java.util.List;
import java.util.Map;

/**
 * Reads a typed value from the parameters that the server hands to a collector.
 */
public final class ParameterParseUtil {

    private ParameterParseUtil() {
    }

    /**
     * @return null when absent; a String as it is; Integer and Boolean parsed; any other type from JSON
     */
    @SuppressWarnings("unchecked")
    public static <T> T getParameterValue(Map<String, String> parameters, String key, Class<T> type) {
        // A null map reads as absent, the same as a missing key.
        String value = parameters == null ? null : parameters.get(key);
        if (value == null) {
            return null;
        }
        if (type == String.class) {
            return (T) value;
        }
        if (type == Integer.class) {
            // Surrounding blanks are trimmed. A non-numeric or out-of-range value throws
            // NumberFormatException to the caller instead of returning null.
            return (T) Integer.valueOf(value.trim());
        }
        if (type == Boolean.class) {
            // Boolean.valueOf never throws: only "true", in any case, gives true, and anything
            // else gives false.
            return (T) Boolean.valueOf(value.trim());
        }
        return APIService.getJsonApi().parseObject(value, type);
    }

    /**
     * A List of element or, with a Map container, a map, read from JSON; null when absent.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getParameterValue(Map<String, String> parameters, String key, Class<T> container,
            Class<?> element) {
        String value = parameters == null ? null : parameters.get(key);
        if (value == null) {
            return null;
        }
        // Without an element type, or for a container that is not a List, the whole value is read
        // as the container class.
        if (element != null && List.class.isAssignableFrom(container)) {
            return (T) APIService.getJsonApi().parseList(value, element);
        }
        return APIService.getJsonApi().parseObject(value, container);
    }

    public static Boolean getBoolean(Map<String, String> parameters, String key) {
        return getParameterValue(parameters, key, Boolean.class);
    }

    public static Integer getInteger(Map<String, String> parameters, String key) {
        return getParameterValue(parameters, key, Integer.class);
    }
}
