/*
 * Turns any Jedis command argument or reply into a bounded display string by dispatching on its
 * runtime type. Byte matrices, maps, sets, lists and SortingParams go to the collection
 * converters, and the string form of their result is returned. Scalars go to NORMAL_CONVERTER.
 * Anything else becomes a marker that carries only the simple class name.
 */
package com.rendarel.apm.plugin.jedis.converter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.GeoCoordinate;
import redis.clients.jedis.SortingParams;

public class JedisAllConverter implements Converter<Object, String> {

    private static final Converter<Map<?, ?>, Map<String, String>> MAP_CONVERTER = new MapConverter();
    private static final Converter<Set<Object>, Set<String>> SET_CONVERTER = new SetConverter();
    private static final Converter<byte[][], List<String>> TWO_DIMENSION_ARRAY_CONVERTER = new TwoDemensionArrayConverter();
    private static final Converter<List<?>, List<String>> LIST_CONVERTER = new ListConverter();

    @Override
    @SuppressWarnings("unchecked")
    public String convert(Object sourceObj) {
        // A null argument or reply is rendered as an empty string.
        String destStr = "";
        if (sourceObj == null) {
            return destStr;
        }
        // A byte[][] is an array, not a collection, so it needs its own branch; each row is
        // rendered as a single byte array.
        if (sourceObj instanceof byte[][]) {
            destStr = TWO_DIMENSION_ARRAY_CONVERTER.convert((byte[][]) sourceObj).toString();
        } else if (sourceObj instanceof Map) {
            destStr = MAP_CONVERTER.convert((Map) sourceObj).toString();
        } else if (sourceObj instanceof Set) {
            destStr = SET_CONVERTER.convert((Set) sourceObj).toString();
        } else if (sourceObj instanceof List) {
            destStr = LIST_CONVERTER.convert((List) sourceObj).toString();
        } else if (sourceObj instanceof byte[] || sourceObj instanceof Number || sourceObj instanceof GeoCoordinate
                || sourceObj.getClass().isPrimitive() || sourceObj instanceof String) {
            destStr = NORMAL_CONVERTER.convert(sourceObj);
        } else if (sourceObj instanceof SortingParams) {
            // The sort parameters are copied into an ArrayList because LIST_CONVERTER takes a
            // List, so at most 20 of them are shown.
            destStr = LIST_CONVERTER.convert(
                    new ArrayList<Object>(((SortingParams) sourceObj).getParams())).toString();
        } else {
            // This uses the same unknown-object marker format as NormalConverter, for example
            // "[APM UNKNOWN OBJECT][HashMap]".
            destStr = "[APM UNKNOWN OBJECT][" + sourceObj.getClass().getSimpleName() + "]";
        }
        return destStr;
    }
}
