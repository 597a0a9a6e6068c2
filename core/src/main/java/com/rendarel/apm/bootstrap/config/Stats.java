package com.rendarel.apm.bootstrap.config;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A sampling quota for one harvest period, read from the server's parameters as JSON.
 */
public class Stats {

    /**
     * Samples taken in this period; the owner resets it.
     */
    public AtomicInteger sampleCount = new AtomicInteger(0);

    /**
     * Defaults of 100 and 1 stand until setThreshold or setMinPerUrl replaces them.
     */
    private int threshold = 100;

    private int minPerUrl = 1;

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public int getMinPerUrl() {
        return minPerUrl;
    }

    public void setMinPerUrl(int minPerUrl) {
        this.minPerUrl = minPerUrl;
    }
}
