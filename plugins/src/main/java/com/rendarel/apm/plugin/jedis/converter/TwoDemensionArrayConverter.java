/*
 * Renders up to the first 20 rows of a byte matrix through NORMAL_CONVERTER, so a row over 200
 * bytes becomes a blob marker and a null row becomes "".
 */
package com.rendarel.apm.plugin.jedis.converter;

import java.util.ArrayList;
import java.util.List;

public class TwoDemensionArrayConverter implements Converter<byte[][], List<String>> {

    @Override
    public List<String> convert(byte[][] sourceList) {
        List<String> destList = new ArrayList<String>(20);
        int loopCount = 0;
        for (byte[] bytes : sourceList) {
            loopCount++;
            destList.add(NORMAL_CONVERTER.convert(bytes));
            if (loopCount == 20) {
                break;
            }
        }
        return destList;
    }
}
