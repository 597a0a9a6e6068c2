/*
 * String helpers that accept null: blank tests, joining an array or a list, and integer parsing
 * with a default.
 */
package com.rendarel.apm.bootstrap.utils;

import java.util.List;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(String str) {
        // trim strips only characters up to U+0020, so other Unicode spaces count as text.
        return str == null || str.trim().isEmpty();
    }

    public static boolean hasText(String str) {
        return !isBlank(str);
    }

    public static String join(String separator, String[] parts) {
        // Null input gives null, not an empty string. A null element is written as "null".
        return parts == null ? null : String.join(separator, parts);
    }

    public static String joinTxList(String separator, List<String> txList) {
        return txList == null ? null : String.join(separator, txList);
    }

    /**
     * Blank text, non-numeric text and values outside int range give defaultValue. " 10 " parses
     * to 10.
     */
    public static int string2Int(String str, int defaultValue) {
        if (isBlank(str)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
