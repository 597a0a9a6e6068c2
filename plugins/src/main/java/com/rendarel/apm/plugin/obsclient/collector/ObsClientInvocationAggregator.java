/*
 * Keeps statistics keyed by URL and method in the keyed base aggregator, and ties one in-progress
 * call to the current thread. onStart fetches the stats row and records its start time and host.
 * onThrowable, onError and onFinally act on that row only while it is set. clearThreadLocal drops
 * the row, the start time and the host, together with the shared httpclient exclude flag.
 */
package com.rendarel.apm.plugin.obsclient.collector;

import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.ExcludePluginLocal;
import com.rendarel.apm.plugin.obsclient.CollectorNames;
import com.rendarel.apm.plugin.obsclient.stats.ObsClientStats;

import java.util.Arrays;
import java.util.List;

public class ObsClientInvocationAggregator extends MultiPrimaryKeyAggregator<ObsClientStats> {

    private ThreadLocal<ObsClientStats> statsLocal = new ThreadLocal<ObsClientStats>();

    private ThreadLocal<Long> timeLocal = new ThreadLocal<Long>();

    private ThreadLocal<String> endPointLocal = new ThreadLocal<String>();

    public void onStart(String hostUri, String requestUri, String method) {
        // The argument order matches primaryKey(): URL first, then method.
        ObsClientStats stats = getValue(requestUri, method);
        statsLocal.set(stats);
        // The value stored here is subtracted from System.nanoTime() in onFinally.
        timeLocal.set(stats.onStart());
        endPointLocal.set(hostUri);
    }

    public boolean onThrowable(Throwable t) {
        ObsClientStats stats = statsLocal.get();
        Long start = timeLocal.get();
        // Both values must be present, so a throwable with no started call on this thread is
        // ignored and false is returned.
        if (stats != null && start != null) {
            stats.onThrowable(t);
            return true;
        }
        return false;
    }

    public long onFinally() {
        ObsClientStats stats = statsLocal.get();
        Long startTime = timeLocal.get();
        // Example: a start of 1000 ns and a current reading of 5000 ns give 4000. A missing start
        // gives 0, which the collector reads as "nothing to record".
        long usedTime = startTime == null ? 0L : System.nanoTime() - startTime;
        if (stats != null && startTime != null) {
            stats.onFinally(usedTime);
        }
        return usedTime;
    }

    /**
     * Counts an error status of the call in progress; false when no call is in progress.
     */
    public boolean onError() {
        ObsClientStats stats = statsLocal.get();
        if (stats != null) {
            stats.onError();
            return true;
        }
        return false;
    }

    @Override
    public void clearThreadLocal() {
        super.clearThreadLocal();
        statsLocal.remove();
        timeLocal.remove();
        endPointLocal.remove();
        // Also removes the flag the request interceptor sets, so the next request on a pooled
        // thread is counted by the httpclient plugin again.
        ExcludePluginLocal.EXCLUDE_PLUGIN_FLAG.remove();
    }

    @Override
    protected Class<ObsClientStats> getValueType() {
        return ObsClientStats.class;
    }

    @Override
    protected int primaryKeyLength() {
        // Must equal the number of names in primaryKey().
        return 2;
    }

    @Override
    protected List<String> primaryKey() {
        return Arrays.asList("url", "method");
    }

    @Override
    public String getName() {
        return CollectorNames.OBS_CLIENT_INVOCATION;
    }

    public String getHost() {
        // Valid only between onStart and clearThreadLocal; otherwise it returns null.
        return endPointLocal.get();
    }
}
