/*
 * Offers two JSON records of different lengths to an OffHeapCache and reads them back in order,
 * checking their bytes and that a third read comes back empty.
 */
package com.rendarel.apm.offload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.ArrayUtils;
import org.junit.Test;

/**
 * Records written to a cache file come back as they were written.
 */
public class OffHeapCacheTest {

    @Test
    public void recordsComeBackWhole() throws Exception {
        OffHeapCache cache = new OffHeapCache(900);
        byte[] first = "{\"traceId\":\"a\"}".getBytes(StandardCharsets.UTF_8);
        byte[] second = "{\"traceId\":\"b\",\"method\":\"run\"}".getBytes(StandardCharsets.UTF_8);
        cache.offer(first);
        cache.offer(second);
        // get yields boxed bytes, so toPrimitive converts them for the comparison; records return
        // in the order offered.
        assertArrayEquals(first, ArrayUtils.toPrimitive(cache.get().getArr()));
        assertArrayEquals(second, ArrayUtils.toPrimitive(cache.get().getArr()));
        // Once drained, get still returns an object, whose array is null.
        assertNull(cache.get().getArr());
    }
}
