/*
 * Per-key HTTP client statistics that extend the section stats with a response-close counter, the
 * latest slow trace id, the first error trace id, and the host and env ids. harvest returns the
 * counters and trace ids and resets them, while getStatus reads them without resetting. Both add
 * envId only when it is set.
 */
package com.rendarel.apm.bootstrap.plugin.httpclient.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class InvocationStats extends DefaultSectionStats {

    private final AtomicInteger responseCloseCount = new AtomicInteger(0);
    private final AtomicReference<String> slowTraceId = new AtomicReference<String>();
    private final AtomicReference<String> errorTraceId = new AtomicReference<String>();
    private String hostUri;
    private String envId;

    public InvocationStats() {
        super();
    }

    @Override
    public void onThrowable(Throwable t) {
        super.onThrowable(t);
    }

    /**
     * Returns super.onFinally's flag for the elapsed time, which InvocationAggregator treats as
     * "slow" and answers by recording a slow trace id. The close counter grows either way.
     */
    public boolean onResponseClose(long start) {
        boolean flag = super.onFinally(System.nanoTime() - start);
        responseCloseCount.incrementAndGet();
        return flag;
    }

    /**
     * A null id is ignored, so each slow call with a trace replaces the previous slow trace.
     */
    public void setSlowTraceId(String slowTraceId) {
        if (slowTraceId != null) {
            this.slowTraceId.set(slowTraceId);
        }
    }

    public String getHostUri() {
        return hostUri;
    }

    public void setHostUri(String hostUri) {
        this.hostUri = hostUri;
    }

    /**
     * Keeps the first non-null error trace of the harvest period; harvest resets it to null so the
     * next error can set it.
     */
    public void setErrorTraceId(String errorTraceId) {
        if (this.errorTraceId.get() == null && errorTraceId != null) {
            this.errorTraceId.set(errorTraceId);
        }
    }

    /**
     * Counts an error without a Throwable, using the errorCount inherited from the section stats.
     */
    public void incrementErrorCount() {
        errorCount.incrementAndGet();
    }

    @Override
    public MonitorDataRow getStatus() {
        MonitorDataRow row = super.getStatus();
        row.put("responseCloseCount", responseCloseCount.get());
        row.put("slowTraceId", slowTraceId.get());
        row.put("errorTraceId", errorTraceId.get());
        row.put("hostUri", hostUri);
        if (envId != null) {
            row.put("envId", envId);
        }
        return row;
    }

    @Override
    public MonitorDataRow harvest(int[] newRanges) {
        MonitorDataRow row = super.harvest(newRanges);
        if (row == null) {
            return null;
        }
        // getAndSet reads and resets in one step, so a close recorded concurrently lands in either
        // this harvest or the next.
        row.put("responseCloseCount", responseCloseCount.getAndSet(0));
        row.put("slowTraceId", slowTraceId.getAndSet(null));
        row.put("errorTraceId", errorTraceId.getAndSet(null));
        row.put("hostUri", hostUri);
        if (envId != null) {
            row.put("envId", envId);
        }
        return row;
    }

    public String getEnvId() {
        return envId;
    }

    public void setEnvId(String envId) {
        this.envId = envId;
    }
}
