package com.rendarel.apm.bootstrap.plugin.common.url;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The timing of the requests to one url (or other entry point), with the requests that ended in
 * an exception, the raw url of the period's slowest request, and whether the url is called by
 * end users directly (root).
 */
public class UrlStats extends DefaultSectionStats {

    /**
     * Set once a request got a response other than 404.
     */
    public volatile boolean has200;

    /**
     * Apdex threshold T of this url, in milliseconds.
     */
    private volatile int threshold;

    /**
     * Only ever set to true; once a url is root, it stays root.
     */
    private volatile boolean isRoot;

    private final AtomicLong exceptionCount = new AtomicLong(0);

    private volatile long exceptionCountOld;

    private final AtomicReference<String> slowestUrl = new AtomicReference<String>();

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /**
     * Marks the url as root when a request comes without the caller's environment id.
     */
    public void setIsRoot(String envId) {
        if (StringUtils.isBlank(envId)) {
            isRoot = true;
        }
    }

    /**
     * Records a request that started at startNanos.
     *
     * @return the elapsed time in nanoseconds
     */
    public long onFinally(long startNanos, String url, boolean hasError, boolean hasException) {
        long elapsed = System.nanoTime() - startNanos;
        // hasError is counted on the inherited errorCount, and hasException is counted separately
        // below.
        if (hasError) {
            errorCount.incrementAndGet();
        }
        if (hasException) {
            exceptionCount.incrementAndGet();
        }
        // True only for the period's slowest request so far, whose raw url is then kept.
        if (onFinally(elapsed)) {
            slowestUrl.set(url);
        }
        return elapsed;
    }

    @Override
    public MonitorDataRow harvest(int[] newRanges) {
        // Read before super.harvest. When super.harvest yields no row, exceptionCountOld is not
        // advanced, so these exceptions go into the next row.
        long exceptionCountNew = exceptionCount.get();
        MonitorDataRow row = super.harvest(newRanges);
        if (row == null) {
            return null;
        }
        row.put("exceptionCount", exceptionCountNew - exceptionCountOld);
        exceptionCountOld = exceptionCountNew;
        // Cleared so each period reports only its own slowest url.
        row.put("slowestUrl", slowestUrl.getAndSet(null));
        // Not reset, so it stays true across periods.
        row.put("isRoot", isRoot);
        return row;
    }

    @Override
    public MonitorDataRow getStatus() {
        MonitorDataRow row = super.getStatus();
        row.put("exceptionCount", exceptionCount.get());
        row.put("slowestUrl", slowestUrl.get());
        row.put("isRoot", isRoot);
        return row;
    }
}
