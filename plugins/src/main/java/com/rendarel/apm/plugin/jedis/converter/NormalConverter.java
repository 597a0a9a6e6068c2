/*
 * Renders a single scalar as a short string. Byte arrays are decoded through SafeEncoder unless
 * they are large. Numbers and geo coordinates use toString. Strings are blanked or cut to length.
 * Null gives "", and every other type becomes an unknown-object marker. The collection converters
 * call this for each element.
 */
package com.rendarel.apm.plugin.jedis.converter;

import com.rendarel.apm.bootstrap.utils.StringUtils;

import redis.clients.jedis.GeoCoordinate;
import redis.clients.jedis.util.SafeEncoder;

public class NormalConverter implements Converter<Object, String> {

    @Override
    public String convert(Object sourceObj) {
        String destStr = "";
        if (sourceObj == null) {
            return destStr;
        }
        if (sourceObj instanceof byte[]) {
            byte[] sourceObjByte = (byte[]) sourceObj;
            // The cutoff is 200 bytes: a 150-byte array is decoded in full, while a 300-byte array
            // becomes "[APM BLOB OBJECT][300]" and none of its content is shown.
            destStr = sourceObjByte.length > 200 ?
                    String.format("[APM BLOB OBJECT][%d]", sourceObjByte.length) :
                    SafeEncoder.encode(sourceObjByte);
        } else if (sourceObj instanceof Number || sourceObj instanceof GeoCoordinate) {
            destStr = sourceObj.toString();
        } else if (sourceObj instanceof String) {
            destStr = (String) sourceObj;
            // Blank input yields "". A 150-character string keeps its first 100 characters and
            // adds the full length, giving "[<first 100>...][APM BLOB OBJECT][150]"; strings of
            // 100 characters or fewer pass through unchanged.
            destStr = StringUtils.isBlank(destStr) ?
                    "" :
                    destStr.length() > 100 ?
                            String.format("[%s...][APM BLOB OBJECT][%d]",
                                    destStr.substring(0, 100), destStr.length()) : destStr;
        } else if (sourceObj.getClass().isPrimitive()) {
            destStr = sourceObj + "";
        } else {
            destStr = "[APM UNKNOWN OBJECT][" + sourceObj.getClass().getSimpleName() + "]";
        }
        return destStr;
    }
}
