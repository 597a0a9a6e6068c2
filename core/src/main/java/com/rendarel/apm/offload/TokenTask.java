/*
 * Each scheduled tick adds a tenth of the shared rate to the TokenBucket singleton; by integer
 * division, a rate below 10 adds 0.
 */
package com.rendarel.apm.offload;

public class TokenTask implements Runnable {

    BucketRefillRate bucketRefillRate;

    public TokenTask(BucketRefillRate bucketRefillRate) {
        this.bucketRefillRate = bucketRefillRate;
    }

    @Override
    public void run() {
        TokenBucket.getInstance().addTokens(bucketRefillRate.getRate().get() / 10);
    }
}
