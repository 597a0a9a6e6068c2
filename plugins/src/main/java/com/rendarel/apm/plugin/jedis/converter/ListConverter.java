/*
 * Renders at most the first 20 list elements, in order, through NORMAL_CONVERTER, so a nested
 * collection becomes an unknown-object marker rather than being expanded.
 */
package com.rendarel.apm.plugin.jedis.converter;

import java.util.ArrayList;
import java.util.List;

public class ListConverter implements Converter<List<?>, List<String>> {
    @Override
    public List<String> convert(List<?> sourceList) {
        List<String> destList = new ArrayList<String>(20);
        int loopCount = 0;
        for (Object obj : sourceList) {
            destList.add(NORMAL_CONVERTER.convert(obj));
            loopCount++;
            // The loop stops after the twentieth element, so a 500-element reply yields a 20-entry
            // list.
            if (loopCount == 20) {
                break;
            }
        }
        return destList;
    }
}
