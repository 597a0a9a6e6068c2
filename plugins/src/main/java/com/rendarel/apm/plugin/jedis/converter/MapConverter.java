/*
 * Renders every key and value through NORMAL_CONVERTER into a new HashMap, with no size cap; if
 * distinct keys render to the same string, the entry iterated later wins.
 */
package com.rendarel.apm.plugin.jedis.converter;

import java.util.HashMap;
import java.util.Map;

public class MapConverter implements Converter<Map<?, ?>, Map<String, String>> {
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, String> convert(Map<?, ?> sourceMap) {
        Map<String, String> destMap = new HashMap<String, String>();
        for (Map.Entry<?, ?> entry : sourceMap.entrySet()) {
            destMap.put(NORMAL_CONVERTER.convert(entry.getKey()), NORMAL_CONVERTER.convert(entry.getValue()));
        }
        return destMap;
    }
}
