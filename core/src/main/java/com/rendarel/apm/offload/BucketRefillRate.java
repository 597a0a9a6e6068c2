/*
 * Holds the refill rate that TokenBucket.setRate writes and TokenTask reads on each tick.
 */
package com.rendarel.apm.offload;

import java.util.concurrent.atomic.AtomicInteger;

public class BucketRefillRate {

    private volatile AtomicInteger rate = new AtomicInteger(0);

    public AtomicInteger getRate() {
        return rate;
    }

    public void setRate(int val) {
        rate.set(val);
    }

}
