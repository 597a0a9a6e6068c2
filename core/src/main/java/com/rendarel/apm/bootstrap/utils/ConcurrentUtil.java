/*
 * Raises an atomic maximum without locks: accumulateAndGet retries until the stored value is the
 * larger of itself and the given value, so concurrent callers never lower it.
 */
package com.rendarel.apm.bootstrap.utils;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class ConcurrentUtil {

    private ConcurrentUtil() {
    }

    public static void setMaxValue(AtomicInteger max, int value) {
        max.accumulateAndGet(value, Math::max);
    }

    public static void setMaxValue(AtomicLong max, long value) {
        max.accumulateAndGet(value, Math::max);
    }
}
