/*
 * Renders up to 20 set elements through NORMAL_CONVERTER. Iteration order is kept only when the
 * source is a LinkedHashSet. Distinct elements that render alike merge, so the output can hold
 * fewer than 20.
 */
package com.rendarel.apm.plugin.jedis.converter;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class SetConverter implements Converter<Set<Object>, Set<String>> {

    @Override
    public Set<String> convert(Set<Object> sourceSet) {
        Set<String> destSet = sourceSet instanceof LinkedHashSet ?
                new LinkedHashSet<String>(20) : new HashSet<String>(20);
        int loopCount = 0;
        for (Object obj : sourceSet) {
            // The counter counts elements read, not distinct strings added, so the cap is 20
            // source elements.
            loopCount++;
            destSet.add(NORMAL_CONVERTER.convert(obj));
            if (loopCount == 20) {
                break;
            }
        }
        return destSet;
    }
}
