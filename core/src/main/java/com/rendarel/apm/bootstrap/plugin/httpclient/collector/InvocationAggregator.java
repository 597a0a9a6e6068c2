/*
 * Aggregates HTTP client calls into InvocationStats keyed by url, method and client, and reports
 * each finished call to TransactionCollector. A synchronous call runs onStart, then optionally
 * onThrowable or onError, then onResponseClose, all on the same thread. onStart stores the stats,
 * start time and host in ThreadLocals, the error hooks set the error flag, and onResponseClose
 * reads them and then removes the stats, time and error slots. Asynchronous calls carry the same
 * values in the Map returned by onStartAsync, which the caller must hand to every Async hook. The
 * URL patterns are static, so every instance shares them.
 */
package com.rendarel.apm.bootstrap.plugin.httpclient.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.collector.api.PrimaryKey;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InvocationAggregator extends MultiPrimaryKeyAggregator<InvocationStats> {

    /**
     * Keys of the map built by onStartAsync and read by the Async hooks here and in
     * HttpClientCollector.
     */
    public final static String STATS_KEY = "stats";
    public final static String STARTTIME_KEY = "starttime";
    public final static String ERROR_KEY = "error";
    public static final String TXNAME_KEY = "txName";
    public static final String HOST_KEY = "host";
    /**
     * Static, set by parseParameters and read through getPatterns by
     * HttpClientCollector.getTargetUrl; null means no patterns are configured.
     */
    private static List<UrlPattern> patterns;
    private ThreadLocal<InvocationStats> statsLocal = new ThreadLocal<InvocationStats>();
    private ThreadLocal<Long> timeLocal = new ThreadLocal<Long>();
    private ThreadLocal<Boolean> errorLocal = new ThreadLocal<Boolean>();
    private ThreadLocal<String> hostLocal = new ThreadLocal<String>();
    private String patternsStr;

    public String getName() {
        return "invocation";
    }

    public static List<UrlPattern> getPatterns() {
        return patterns;
    }

    public static void setPatterns(List<UrlPattern> patterns) {
        InvocationAggregator.patterns = patterns;
    }

    protected Class<InvocationStats> getValueType() {
        return InvocationStats.class;
    }

    protected int primaryKeyLength() {
        return 3;
    }

    @Override
    public void parseParameters(Map<String, String> parameters) {

        // A range array must have exactly five bounds; any other length, or a missing value, falls
        // back to 10, 100, 500, 1000, 10000.
        int[] range = ParameterParseUtil.getParameterValue(parameters, "httpClientRange", int[].class);
        if (range != null && range.length == 5) {
            this.setRanges(range);
        } else {
            this.setRanges(new int[]{10, 100, 500, 1000, 10000});
        }

        List<UrlPattern> patternArray = ParameterParseUtil.getParameterValue(parameters, "httpClientPattern", List.class, UrlPattern.class);
        String newPatternsStr = parameters.get("httpClientPattern");
        // Clears all aggregated stats when the raw pattern string changes, including from absent
        // to set and back, because keys are URLs derived from the patterns. Example: null then "a"
        // clears, and "a" then "a" does not.
        if ((patternsStr != null || newPatternsStr != null) && (patternsStr == null || !patternsStr.equals(newPatternsStr))) {
            patternsStr = newPatternsStr;
            clear();
        }
        // Assigned on every call, even when the string is unchanged.
        patterns = patternArray;
    }

    protected List<String> primaryKey() {
        return Arrays.asList("url", "method", "client");
    }

    /**
     * Lists only the key columns of each tracked entry, with no statistics. Returns null rather
     * than an empty list when nothing is tracked.
     */
    public List<MonitorDataRow> dump() {
        if (valueStats.isEmpty()) {
            return null;
        }

        List<MonitorDataRow> dumpList = new ArrayList<MonitorDataRow>();
        for (PrimaryKey key : valueStats.keySet()) {
            MonitorDataRow row = new MonitorDataRow();
            row.put("url", key.get(0));
            row.put("method", key.get(1));
            row.put("client", key.get(2));
            dumpList.add(row);
        }
        return dumpList;

    }

    /**
     * The host URI is stored only by the first call for a key, and later calls with another host
     * keep it. The returned start value is what onResponseClose later subtracts from
     * System.nanoTime().
     */
    public long onStart(String hostUri, String requestUri, String method, String client) {
        InvocationStats stats = getValue(new String[]{requestUri, method, client});
        if (stats.getHostUri() == null) {
            stats.setHostUri(hostUri);
        }
        statsLocal.set(stats);
        long t = stats.onStart();
        timeLocal.set(t);
        hostLocal.set(hostUri);
        return t;
    }

    /**
     * Sets the same ThreadLocals as onStart. It also returns those values, plus the current
     * transaction name, so that completion can run on another thread.
     */
    public Map<String, Object> onStartAsync(String hostUri, String requestUri, String method, String client) {
        Map<String, Object> result = new HashMap<String, Object>();
        InvocationStats stats = getValue(new String[]{requestUri, method, client});
        if (stats.getHostUri() == null) {
            stats.setHostUri(hostUri);
        }

        result.put(STATS_KEY, stats);
        statsLocal.set(stats);
        long t = stats.onStart();
        result.put(STARTTIME_KEY, t);
        timeLocal.set(t);
        result.put(HOST_KEY, hostUri);
        hostLocal.set(hostUri);
        result.put(TXNAME_KEY, TransactionCollector.getTxName());
        return result;
    }

    /**
     * Returns false when no call was started on this thread, which makes HttpClientCollector skip
     * exception aggregation. The error trace id is kept only if none is set yet.
     */
    public boolean onThrowable(Throwable t) {
        InvocationStats stats = statsLocal.get();
        Long start = timeLocal.get();
        if (stats == null || start == null) {
            return false;
        }
        stats.setErrorTraceId(TraceCollector.getTraceId());
        stats.onThrowable(t);
        errorLocal.set(true);
        return true;
    }

    public boolean onThrowableAsync(Throwable t, Map<String, Object> map, String traceId) {
        InvocationStats stats = (InvocationStats) map.get(STATS_KEY);
        if (stats == null) {
            return false;
        } else {
            stats.setErrorTraceId(traceId);
            stats.onThrowable(t);
            map.put(ERROR_KEY, true);
            return true;
        }
    }

    /**
     * Unlike onThrowable, this needs only the stats and not the start time, and it counts the
     * error without recording an exception.
     */
    public boolean onError() {
        InvocationStats stats = statsLocal.get();
        if (stats == null) {
            return false;
        }
        stats.setErrorTraceId(TraceCollector.getTraceId());
        stats.incrementErrorCount();
        errorLocal.set(true);
        return true;
    }

    public boolean onErrorAsync(Map<String, Object> map, String traceId) {
        InvocationStats stats = (InvocationStats) map.get(STATS_KEY);
        if (stats == null) {
            return false;
        } else {
            stats.setErrorTraceId(traceId);
            stats.incrementErrorCount();
            map.put(ERROR_KEY, true);
            return true;
        }
    }

    /**
     * The stats keep the first non-null envId they receive, and the stored one wins afterwards. An
     * envId that is null or "0" is replaced by the host URI for the transaction record. If
     * stats.onResponseClose reports the call as slow, the current trace id becomes the slow trace.
     */
    public void onResponseClose(String envId) {
        InvocationStats stats = statsLocal.get();
        Long start = timeLocal.get();
        Boolean error = errorLocal.get();
        if (error == null) {
            error = false;
        }
        if (stats != null && start != null) {
            if (stats.onResponseClose(start)) {
                stats.setSlowTraceId(TraceCollector.getTraceId());
            }
            if (stats.getEnvId() == null && envId != null) {
                stats.setEnvId(envId);
            }
            envId = stats.getEnvId();
            if (envId == null || "0".equals(envId)) {
                envId = stats.getHostUri();
            }
            // Measured separately from the stats' own timing, against the same start value.
            Long timeUsed = System.nanoTime() - start;
            TransactionCollector.collect(timeUsed, error, String.valueOf(IdentityConfigManager.getEnvId()), envId, TransactionCollector.getTxName(), CollectorNames.COLLECTOR_HTTP_CLIENT);
        }
        // Removed unconditionally so that a reused thread does not carry this call's state into
        // its next call.
        statsLocal.remove();
        timeLocal.remove();
        errorLocal.remove();
    }

    public void clearThreadLocal() {
        super.clearThreadLocal();
        statsLocal.remove();
        timeLocal.remove();
        errorLocal.remove();
    }

    public void onResponseCloseAsync(String envId, Map map, String traceId) {
        InvocationStats stats = (InvocationStats) map.get(STATS_KEY);
        Long start = (Long) map.get(STARTTIME_KEY);
        Boolean error = (Boolean) map.get(ERROR_KEY);
        if (error == null) {
            error = false;
        }
        // The transaction name captured in onStartAsync, so the record uses the starting thread's
        // transaction rather than the current thread's.
        List<String> txName = (List<String>) map.get(TXNAME_KEY);
        if (stats != null && start != null) {
            if (stats.onResponseClose(start)) {
                stats.setSlowTraceId(traceId);
            }
            if (stats.getEnvId() == null && envId != null) {
                stats.setEnvId(envId);
            }
            envId = stats.getEnvId();
            if (envId == null || "0".equals(envId)) {
                envId = stats.getHostUri();
            }
            Long timeUsed = System.nanoTime() - start;
            TransactionCollector.collect(timeUsed, error, String.valueOf(IdentityConfigManager.getEnvId()), envId, txName, CollectorNames.COLLECTOR_HTTP_CLIENT);
        }
    }

    /**
     * Updates the stats like onResponseCloseAsync, but sends nothing to TransactionCollector and
     * ignores the error flag.
     */
    public void onResponseCloseAsyncWithoutTx(String envId, Map map, String traceId) {
        InvocationStats stats = (InvocationStats) map.get(STATS_KEY);
        Long start = (Long) map.get(STARTTIME_KEY);
        if (stats != null && start != null) {
            if (stats.onResponseClose(start)) {
                stats.setSlowTraceId(traceId);
            }
            if (stats.getEnvId() == null && envId != null) {
                stats.setEnvId(envId);
            }
        }
    }

    public Long getStartTime() {
        return timeLocal.get();
    }

    /**
     * Defaults to false when no error was flagged on this thread.
     */
    public Boolean getError() {
        Boolean isError = errorLocal.get();
        if (isError == null) {
            return false;
        }
        return isError;
    }

    public String getHost() {
        return hostLocal.get();
    }
}
