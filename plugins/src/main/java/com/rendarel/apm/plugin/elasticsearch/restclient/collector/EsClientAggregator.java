/*
 * Collects per-operation counters for Elasticsearch requests, keyed by the triple clientId, url
 * and method, and rolls them up into a single total row at harvest. Synchronous calls go through
 * onStart, then optionally onTrackFailure or onDefinitiveFailure, then onResponseClose, all on one
 * thread, because the stats object and start time pass between them in two ThreadLocals. Async
 * calls instead get the stats and start time back in a map from onStartAsync and hand them to the
 * Async variants explicitly. Every entry point returns early when isEnable is false.
 */
package com.rendarel.apm.plugin.elasticsearch.restclient.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.elasticsearch.restclient.stats.EsClientStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 统计所有es操作的信息
 */
public class EsClientAggregator extends MultiPrimaryKeyAggregator<EsClientStats>
{
    private static final String CLIENT_ID = "clientId";

    private static final String URL = "url";

    private static final String METHOD = "method";

    /**
     * Start time of this thread's open synchronous request; set by onStart and cleared only by
     * onResponseClose, so both must run on the same thread.
     */
    private final ThreadLocal<Long> startTimeLocal = new ThreadLocal<Long>();

    /**
     * Stats of this thread's open synchronous request, read by the failure callbacks and by
     * onResponseClose.
     */
    private final ThreadLocal<EsClientStats> statsLocal = new ThreadLocal<EsClientStats>();

    @Override
    public void parseParameters(Map<String, String> parameters)
    {
    }

    /**
     * Sums invokeCount, definitiveFailureCount, retryCount and totalTime over every harvested row
     * into one row stored under "total", with a missing field counted as zero. For example, rows
     * with invokeCount 3 and 5, where only the second holds totalTime 40, give invokeCount 8 and
     * totalTime 40. A null or empty list still yields one row of zeros.
     */
    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected)
    {
        Map<String, List<MonitorDataRow>> res = new HashMap<String, List<MonitorDataRow>>();
        List<MonitorDataRow> totalRowList = new ArrayList<MonitorDataRow>();

        long totalInvokeCount = 0;
        long totalDefinitiveFailureCount = 0;
        long totalRetryCount = 0;
        long totalTotalTime = 0;
        if (collected != null && !collected.isEmpty())
        {
            for (MonitorDataRow row : collected)
            {
                Long invokeCount = (Long)row.get("invokeCount");
                Long definitiveFailureCount = (Long)row.get("definitiveFailureCount");
                Long retryCount = (Long)row.get("retryCount");
                Long totalTime = (Long)row.get("totalTime");
                // Without these checks, a row lacking a counter would throw a NullPointerException
                // when unboxed in the sums below.
                if (invokeCount == null)
                {
                    invokeCount = 0l;
                }
                if (definitiveFailureCount == null)
                {
                    definitiveFailureCount = 0l;
                }
                if (retryCount == null)
                {
                    retryCount = 0l;
                }
                if (totalTime == null)
                {
                    totalTime = 0l;
                }
                totalInvokeCount += invokeCount;
                totalDefinitiveFailureCount += definitiveFailureCount;
                totalRetryCount += retryCount;
                totalTotalTime += totalTime;
            }
        }
        MonitorDataRow totalRow = new MonitorDataRow();
        totalRow.put("invokeCount", totalInvokeCount);
        totalRow.put("definitiveFailureCount", totalDefinitiveFailureCount);
        totalRow.put("retryCount", totalRetryCount);
        totalRow.put("totalTime", totalTotalTime);
        totalRowList.add(totalRow);

        res.put("total", totalRowList);
        return res;
    }

    /**
     * 在调用前根据主键获取其状态（调用前进行统计）
     * @param clientId
     * @param url
     * @param method
     * @return
     */
    public EsClientStats onStart(String clientId, String url, String method)
    {
        // Returns null when disabled, so callers must accept a null stats object.
        if (!isEnable)
        {
            return null;
        }
        EsClientStats stats = (EsClientStats)getValue(clientId, url, method);

        // onResponseClose later subtracts this value from System.nanoTime(), so the start time
        // from stats.onStart() must be on the same clock.
        long startTime = stats.onStart();
        //使用ThreadLocal存储
        statsLocal.set(stats);
        startTimeLocal.set(startTime);

        return stats;
    }

    /**
     * 异步请求，RestHighLevelClient使用
     * @param clientId
     * @param url
     * @param method
     * @return
     */
    public Map<String, Object> onStartAsync(String clientId, String url, String method)
    {
        // The caller later passes the "startTime" and "stats" entries to onResponseCloseAsync and
        // the failure callbacks. The map stays empty when disabled or when no stats exist for the
        // key.
        Map<String, Object> map = new HashMap<String, Object>();
        if (!isEnable)
        {
            return map;
        }
        EsClientStats stats = (EsClientStats)getValue(clientId, url, method);
        if (stats != null)
        {
            map.put("startTime", stats.onStart());
            map.put("stats", stats);
        }
        return map;
    }

    public void onDefinitiveFailure()
    {
        if (!isEnable)
        {
            return;
        }

        // Uses the stats left by onStart on this thread; if no synchronous request is open here,
        // nothing is recorded.
        EsClientStats stats = statsLocal.get();
        if (stats != null)
        {
            stats.onDefinitiveFailure(TraceCollector.getTraceId());
        }
    }

    public void onTrackFailure()
    {
        if (!isEnable)
        {
            return;
        }

        EsClientStats stats = statsLocal.get();
        if (stats != null)
        {
            stats.onTrackFailure();
        }

    }

    /**
     * 异步请求，RestHighLevelClient使用
     * @param stats
     * @param traceId
     */
    public void onDefinitiveFailureAsync(EsClientStats stats, String traceId)
    {
        if (!isEnable)
        {
            return;
        }

        if (stats != null)
        {
            stats.onDefinitiveFailure(traceId);
        }
    }

    public void onTrackFailureAsync(EsClientStats stats)
    {
        if (!isEnable)
        {
            return;
        }

        if (stats != null)
        {
            stats.onTrackFailure();
        }
    }

    /**
     * 统计时间段
     */
    public void onResponseClose()
    {
        if (!isEnable)
        {
            return;
        }

        EsClientStats stats = statsLocal.get();
        Long startTime = startTimeLocal.get();
        if (stats != null && startTime != null)
        {
            // onFinally takes the elapsed nanoseconds and returns true for a slow request; only
            // then is the current trace id kept as the slow example.
            if (stats.onFinally(System.nanoTime() - startTime))
            {
                //慢请求，设置traceId
                stats.setSlowTraceId(TraceCollector.getTraceId());
            }
        }
        // Both ThreadLocals are cleared even when nothing was recorded, so later failure callbacks
        // on this thread no longer reach the finished request's stats.
        statsLocal.remove();
        startTimeLocal.remove();
    }

    public void onResponseCloseAsync(Long startTime, EsClientStats stats, String traceId)
    {
        if (!isEnable)
        {
            return;
        }

        if (stats != null && startTime!=null)
        {
            // Same timing as onResponseClose, but the stats, start time and trace id all come from
            // the caller rather than from thread state.
            if (stats.onFinally(System.nanoTime() -startTime))
            {
                //慢请求，设置traceId
                stats.setSlowTraceId(traceId);
            }
        }
    }

    @Override
    protected Class<EsClientStats> getValueType()
    {
        return EsClientStats.class;
    }

    @Override
    protected int primaryKeyLength()
    {
        // Must equal the number of names in primaryKey and the number of arguments given to
        // getValue.
        return 3;
    }

    @Override
    protected List<String> primaryKey()
    {
        // The order clientId, url, method matches the argument order of getValue in onStart and
        // onStartAsync.
        return Arrays.asList(CLIENT_ID, URL, METHOD);
    }

    @Override
    public String getName()
    {
        return "esClient";
    }
}
