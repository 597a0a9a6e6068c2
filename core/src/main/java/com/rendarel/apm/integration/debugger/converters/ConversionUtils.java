/*
 * Treats a null list and an empty list alike, as empty.
 */
package com.rendarel.apm.integration.debugger.converters;

import java.util.List;

final class ConversionUtils {

    private ConversionUtils() {
    }

    static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
