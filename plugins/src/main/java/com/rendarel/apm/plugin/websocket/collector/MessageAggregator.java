/*
 * Aggregates per-URL WebSocket statistics held in MessageStats: session opens and closes, send
 * counts, errors, traffic and elapsed time. onStart adds traffic and stores a start timestamp in
 * the context map, and onFinally reads it back to add elapsed time, so each onStart must be paired
 * with an onFinally, with onError optionally in between. afterHarvest folds the harvested per-URL
 * rows into one "total" row.
 */
package com.rendarel.apm.plugin.websocket.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.common.url.UrlAggregator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageAggregator extends UrlAggregator<MessageStats> {
    /**
     * Context-map key that carries the start time from onStart to onFinally.
     */
    public static final String STARTTIME_KEY = "wsStartTime";

    @Override
    public String getName() {
        return CollectorNames.WS_MESSAGE;
    }


    /**
     * Nothing here is configurable, so the parameters are not read.
     */
    @Override
    public void parseParameters(Map<String, String> parameters) {

    }

    public void createSession(String url) {
        MessageStats wss = getValue(url);
        wss.createSession();
    }

    public void closeSession(String url, String closeReason) {
        MessageStats wss = getValue(url);
        wss.closeSession(closeReason);
    }

    @Override
    public String getUrlKey() {
        return "url";
    }

    @Override
    protected int primaryKeyLength() {
        return 1;
    }

    @Override
    protected List<String> primaryKey() {
        return Arrays.asList("url");
    }

    @Override
    protected Class<MessageStats> getValueType() {
        return MessageStats.class;
    }

    /**
     * Adds the message size to the URL's traffic and stores the start time; when getValue yields
     * null, nothing is recorded or stored.
     */
    public void onStart(String url, long traffic) {
        MessageStats wss = getValue(url);
        if (wss != null) {
            wss.incrementTraffic(traffic);
            long startTime = wss.onStart();
            getContextMap().put(STARTTIME_KEY, startTime);
        }
    }

    public void onError(String url) {
        MessageStats wss = getValue(url);
        if (wss != null) {
            wss.onError();
        }
    }

    public void onFinally(String url) {
        MessageStats wss = getValue(url);
        if (wss != null) {
            long endTime = System.nanoTime();
            // Elapsed time is the difference from the value onStart stored, so it is only
            // meaningful when MessageStats.onStart returned a System.nanoTime reading; when no
            // entry is present, timing is skipped.
            Long startTime = (Long) getContextMap().get(STARTTIME_KEY);
            if (startTime != null) {
                long useTime = endTime - startTime;
                wss.onFinally(useTime);
            }
        }
    }

    /**
     * Running totals across all URL rows; the session counts are int because the rows carry them
     * as Integer.
     */
    public static class SV {
        public long invokeCount;
        public long totalTime;
        public long errorCount;
        public long traffic;
        public int createSessionCount;
        public int closeSessionCount;
    }

    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> metricDefine) {
        Map<String, List<MonitorDataRow>> result = new HashMap<String, List<MonitorDataRow>>();

        // With no harvested rows, a single total row with zero invokeCount and errorCount is still
        // returned, so callers get a "total" entry in this case as well.
        if (metricDefine == null || metricDefine.isEmpty()) {
            List<MonitorDataRow> totalRows = new ArrayList<MonitorDataRow>();
            MonitorDataRow monitorDataRow = new MonitorDataRow();
            monitorDataRow.put("invokeCount", 0);
            monitorDataRow.put("errorCount", 0);
            totalRows.add(monitorDataRow);
            result.put("total", totalRows);
            return result;
        }

        // 计算总的数据 invokeCount, totalTime
        SV totalStats = new SV();

        buildSV(metricDefine, totalStats);

        List<MonitorDataRow> totalRows = buildTotalRows(totalStats);

        result.put("total", totalRows);

        return result;

    }

    /**
     * Packs the totals into a one-row list under the same column names that the per-URL rows use.
     */
    private List<MonitorDataRow> buildTotalRows(SV totalStats) {
        List<MonitorDataRow> totalRows = new ArrayList<MonitorDataRow>();
        MonitorDataRow mdr = new MonitorDataRow();
        mdr.put("invokeCount", totalStats.invokeCount);
        mdr.put("totalTime", totalStats.totalTime);
        mdr.put("errorCount", totalStats.errorCount);
        mdr.put("traffic", totalStats.traffic);
        mdr.put("createSessionCount", totalStats.createSessionCount);
        mdr.put("closeSessionCount", totalStats.closeSessionCount);
        totalRows.add(mdr);
        return totalRows;
    }

    /**
     * Sums each column across rows and skips any row where that column is absent. Example: rows
     * with invokeCount 3 and 5, where only the first has totalTime 40, give invokeCount 8 and
     * totalTime 40. The casts expect Long for the counts, time and traffic, and Integer for the
     * session counts, matching the long traffic and int session counts that MessageStats adds.
     */
    private void buildSV(List<MonitorDataRow> metricDefine, SV totalStats) {
        for (MonitorDataRow mdr : metricDefine) {
            Long invokeCount = (Long) mdr.get("invokeCount");
            if (invokeCount != null) {
                totalStats.invokeCount += invokeCount;
            }
            Long errorCount = (Long) mdr.get("errorCount");
            if (errorCount != null) {
                totalStats.errorCount += errorCount;
            }
            Long totalTime = (Long) mdr.get("totalTime");
            if (totalTime != null) {
                totalStats.totalTime += totalTime;
            }
            Long traffic = (Long) mdr.get("traffic");
            if (traffic != null) {
                totalStats.traffic += traffic;
            }
            Integer createSessionCount = (Integer) mdr.get("createSessionCount");
            if (createSessionCount != null) {
                totalStats.createSessionCount += createSessionCount;
            }
            Integer closeSessionCount = (Integer) mdr.get("closeSessionCount");
            if (closeSessionCount != null) {
                totalStats.closeSessionCount += closeSessionCount;
            }
        }
    }
}
