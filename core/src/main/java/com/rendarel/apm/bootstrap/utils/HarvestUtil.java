package com.rendarel.apm.bootstrap.utils;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Helpers for turning cumulative counters into per-harvest deltas.
 */
public final class HarvestUtil {

    private HarvestUtil() {
    }

    /**
     * Puts the growth of counter since old into the row under key.
     *
     * @return the counter value read, to keep as the next baseline
     */
    public static long getMetricCount(AtomicLong counter, long old, String key, MonitorDataRow row) {
        long current = counter.get();
        // With a counter at 150 and old at 100, this puts 50 and returns 150; a counter that went
        // back gives a negative value.
        row.put(key, current - old);
        return current;
    }
}
