/*
 * Keeps a shared token bucket that starts full at MAX, ten times the configured full sampling
 * rate. consumeToken() takes one token. start() schedules a TokenTask that adds a tenth of the
 * shared rate every 100 ms, about rate tokens per second, and addTokens() offers a time-based
 * refill as well. BucketRefillRate is shared with that task, so setRate() changes the refill of
 * the running schedule.
 */
package com.rendarel.apm.offload;

import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.core.common.NamedThreadFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class TokenBucket {

    public static volatile TokenBucket INSTANCE;
    private final int MAX = AgentConfigManager.getFullSamplingRate() * 10;
    private volatile int refillRate = -1;
    BucketRefillRate bucketRefillRate = new BucketRefillRate();

    private final AtomicLong bucket = new AtomicLong(MAX);
    private AtomicLong lastBucketRefeelTimeMs = new AtomicLong(System.currentTimeMillis());
    private ScheduledFuture<?> tokenExecutor = null;

    public static TokenBucket getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TokenBucket();
        }
        return INSTANCE;
    }

    public void addTokens() {
        long now = System.currentTimeMillis();
        long last = lastBucketRefeelTimeMs.get();
        // Atomically move the last refill time to 'now' only if at least 100ms
        // have passed since it; refill only when it actually moved.
        if (last - lastBucketRefeelTimeMs.updateAndGet(t -> (t > now - 100 ? t : now)) < 0) {
            // Only at this time can we ensure the 'period' is positive
            long period = lastBucketRefeelTimeMs.get() - last;
            // E.g. 250 ms since the last refill at refillRate 40 gives 250 * 40 / 1000 = 10
            // tokens, capped at MAX.
            int token = (int) (period * refillRate / 1000);
            bucket.updateAndGet(x -> (x < MAX - token ? x + token : MAX));
        }
    }

    public void addTokens(long token) {
        // Adds up to token but never goes above MAX: with MAX 500, a bucket of 495 plus 10 gives
        // 500.
        bucket.updateAndGet(x -> (x < MAX - token ? x + token : MAX));
    }

    public boolean substructTokens(int token) {
        // Returns true whenever the bucket held any token before, even fewer than asked; taking 5
        // from 3 leaves 0 and still returns true.
        return bucket.getAndUpdate(x -> (x > token ? x - token : 0)) > 0;
    }

    public boolean consumeToken() {
        return substructTokens(1);
    }

    public boolean hasTokens() {
        return bucket.get() > 0;
    }

    public long size() {
        return bucket.get();
    }

    public synchronized void start() {
        bucketRefillRate.setRate(AgentConfigManager.getFullSamplingRate());
        // Only the first call that finds a positive rate fixes refillRate and schedules the task;
        // later calls just update the shared rate.
        if (refillRate == -1 && bucketRefillRate.getRate().get() > 0) {
            refillRate = bucketRefillRate.getRate().get();
            if (tokenExecutor == null)
                init();
        }
    }

    public synchronized void setRate(int rate) {
        bucketRefillRate.setRate(rate);
    }

    private void init() {
        tokenExecutor = Executors
                .newSingleThreadScheduledExecutor(new NamedThreadFactory("APM-tokenGenerator", true))
                .scheduleAtFixedRate(new TokenTask(bucketRefillRate), 50, 100, TimeUnit.MILLISECONDS);
    }

}
