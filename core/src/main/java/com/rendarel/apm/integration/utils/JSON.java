/*
 * Serializes any object to JSON text, or to that text's UTF-8 bytes, through one shared Gson.
 */
package com.rendarel.apm.integration.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;

public final class JSON {

    /**
     * NaN and infinities are written instead of failing, and characters such as < and & are left
     * unescaped.
     */
    private static final Gson GSON = new GsonBuilder().serializeSpecialFloatingPointValues().disableHtmlEscaping().create();

    private JSON() {
    }

    public static String toJSONString(Object value) {
        return GSON.toJson(value);
    }

    public static byte[] toJSONBytes(Object value) {
        return toJSONString(value).getBytes(StandardCharsets.UTF_8);
    }
}
