/*
 * Keeps one ConnectionStats per connection id in a fixed array and times each statement through a
 * context map. onConnectionStart stores the start time and the stats object, onError marks a
 * failure, and onFinally computes the elapsed time, updates the stats, reports a transaction and
 * clears the context. harvest turns every filled slot into a row labeled with its target from
 * Helper.CONNECTION_TARGET_MAP, and afterHarvest sums those rows into one "total" row. The same
 * ranges array is used for new stats and passed in at each harvest.
 */
package com.rendarel.apm.bootstrap.plugin.sql.collector;

import com.rendarel.apm.bootstrap.collector.api.AbstractAggregator;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.plugin.sql.Helper;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据库连接监控指标采集器
 *
 */
public class JdbcConnectionAggregator extends AbstractAggregator {
    
    /**
     * Keys in the context map shared by onConnectionStart, onError and onFinally.
     */
    protected static final String TAG_STATS = "cnstats";
    
    protected static final String TAG_START = "cnstart";
    
    protected static final String TAG_ERROR = "error";
    
    protected static final String TAG_CNID = "cnid";

    /**
     * Indexed directly by connection id, so ids run from 0 to MAX_CONNECTION_TARGET_COUNT - 1;
     * slots are filled on first use and never emptied.
     */
    private ConnectionStats[] statsMap = new ConnectionStats[Helper.MAX_CONNECTION_TARGET_COUNT];
    
    private int[] ranges = {10, 100, 200, 1000, 10000};

    public JdbcConnectionAggregator() {
    }
    
    @Override
    public String getName() {
        return "connection";
    }
    
    public void onConnectionCreated(int connectionId) {
        ConnectionStats st = getConnectionStats(connectionId);
        if (st != null) {
            st.onConnectionCreated();
        }
    }
    
    public void onConnectionDestoyed(int connectionId) {
        ConnectionStats st = getConnectionStats(connectionId);
        if (st != null) {
            st.onConnectionDestroyed();
        }
    }
    
    /**
     * The unsynchronized read is the fast path once a slot is filled.
     */
    private ConnectionStats getConnectionStats(int connectionId) {
        ConnectionStats st = statsMap[connectionId];
        if (st != null) {
            return st;
        }
        return obtain(connectionId);
    }
    
    private synchronized ConnectionStats obtain(int connectionId) {
        // The slot is checked again under the lock, so two threads that find the same slot empty
        // create only one ConnectionStats.
        ConnectionStats st = statsMap[connectionId];
        if (st == null) {
            st = new ConnectionStats();
            st.initRanges(ranges);
            statsMap[connectionId] = st;
        }
        return st;
    }

    /**
     * Returns null when the aggregator is disabled, and also when the id is null or negative,
     * though in that case a start time is still stored.
     */
    public ConnectionStats onConnectionStart(Integer connectionId) {
        if (!isEnable) {
            return null;
        }
        ConnectionStats st = null;
        if (connectionId != null && connectionId > -1) {
            st = getConnectionStats(connectionId);
        }
        // 获取节点
        Map<String, Object> map = getContextMap();
        // Without a stats object this start time is still kept, so onFinally reports the
        // transaction, labeled "unknow".
        long startTime = System.nanoTime();
        if (st != null) {
            // 开始生效
            startTime = st.onStart();
            map.put(TAG_STATS, st);
            map.put(TAG_START, startTime);
            map.put(TAG_CNID, connectionId);
        } else {
            // 开始生效
            map.put(TAG_START, startTime);
        }
        return st;
    }
    
    public void onError(String sql) {
        if (!isEnable) {
            return;
        }
        Map<String, Object> map = getContextMap();
        // 获取需要的节点
        ConnectionStats stat = (ConnectionStats) getContextValue(map, TAG_STATS);
        if (stat != null) {
            stat.onError(sql);
            // The error flag is set only when stats exist, so a statement without a connection id
            // is always reported as successful.
            map.put(TAG_ERROR, true);
        }
    }
    
    public void onFinally(String sql, int updatedCount, int readRowCount, String collectorName) {
        if (!isEnable) {
            return;
        }
        Map<String, Object> map = getContextMap();
        Long t = (Long) getContextValue(map, TAG_START);
        // Without a start time there is nothing to time, so nothing is recorded and the context is
        // not cleared.
        if (t == null) {
            return;
        }
        // 获取需要的节点
        ConnectionStats stat = (ConnectionStats) getContextValue(map, TAG_STATS);
        Boolean hasError = (Boolean) getContextValue(map, TAG_ERROR);
        Integer connectionId = (Integer) getContextValue(map, TAG_CNID);
        String connectionString = "unknow";
        if (connectionId != null) {
            connectionString = (String) Helper.CONNECTION_TARGET_MAP.getResource(connectionId);
        }
        if (hasError == null) {
            hasError = false;
        }

        // Example: a start of 1,000,000 ns and a current reading of 4,500,000 ns give 3,500,000
        // ns.
        long timeUsed = System.nanoTime() - t;
        if (stat != null) {
            stat.onFinally(timeUsed, sql, updatedCount, readRowCount);
        }
        // 采集交易信息
        TransactionCollector.collect(timeUsed, hasError, String.valueOf(IdentityConfigManager.getEnvId()), connectionString,
            TransactionCollector.getTxName(), collectorName);
        // Runs after every context value has been read; the early returns above skip it.
        clearThreadLocal();
    }
    
    @Override
    public List<MonitorDataRow> harvest() {
        List<MonitorDataRow> list = new ArrayList<MonitorDataRow>();
        // Scans all 100 slots; a null row from ConnectionStats.harvest is left out.
        int size = statsMap.length;
        for (int i = 0; i < size; i++) {
            ConnectionStats st = statsMap[i];
            if (st != null) {
                String connectionString = (String) Helper.CONNECTION_TARGET_MAP.getResource(i);
                MonitorDataRow map = st.harvest(ranges);
                if (map != null) {
                    map.put("db", connectionString);
                    list.add(map);
                }
            }
        }
        return list;
    }
    
    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
        // Returns null, not an empty map, when no rows were harvested.
        if (collected == null || collected.isEmpty()) {
            return null;
        }
        long invokeCount = 0;
        long totalTime = 0;
        int updatedRowCount = 0;
        int readRowCount = 0;
        long errorCount = 0;
        for (Map<String, Object> row : collected) {
            // Counts and times are cast to Long and row counts to Integer, matching the int deltas
            // ConnectionStats puts; a missing key adds nothing. Example: rows with readRowCount 3
            // and 5 give 8.
            Long v = (Long) row.get("invokeCount");
            if (v != null) {
                invokeCount += v;
            }
            v = (Long) row.get("totalTime");
            if (v != null) {
                totalTime += v;
            }
            Integer i = (Integer) row.get("updatedRowCount");
            if (i != null) {
                updatedRowCount += i;
            }
            i = (Integer) row.get("readRowCount");
            if (i != null) {
                readRowCount += i;
            }
            v = (Long) row.get("errorCount");
            if (v != null) {
                errorCount += v;
            }
        }
        MonitorDataRow row = new MonitorDataRow();
        row.put("invokeCount", invokeCount);
        row.put("totalTime", totalTime);
        row.put("updatedRowCount", updatedRowCount);
        row.put("readRowCount", readRowCount);
        row.put("errorCount", errorCount);
        List<MonitorDataRow> rows = new ArrayList<MonitorDataRow>();
        rows.add(row);
        Map<String, List<MonitorDataRow>> map = new HashMap<>();
        map.put("total", rows);
        return map;
    }
    
    /**
     * Nothing is removed, so slots stay for the life of the aggregator.
     */
    @Override
    public void clear() {
        // 不需要整理超时
    }
    
    @Override
    public MonitorDataRow getStatus(Map<String, String> primaryKeyMap) {
        // Returns the first slot whose target string equals db; a null db or no match gives null.
        String db = primaryKeyMap.get("db");
        int size = statsMap.length;
        for (int i = 0; i < size; i++) {
            ConnectionStats st = statsMap[i];
            if (st != null) {
                String connectionString = (String) Helper.CONNECTION_TARGET_MAP.getResource(i);
                if (connectionString != null && connectionString.equals(db)) {
                    MonitorDataRow row = st.getStatus();
                    row.put("db", connectionString);
                    return row;
                }
            }
        }
        return null;
    }
    
    @Override
    public List<MonitorDataRow> getAllStatus() {
        List<MonitorDataRow> rowList = new ArrayList<>();
        int size = statsMap.length;
        for (int i = 0; i < size; i++) {
            ConnectionStats st = statsMap[i];
            if (st != null) {
                // A slot with no target string still gives a row, with db set to null.
                String connectionString = (String) Helper.CONNECTION_TARGET_MAP.getResource(i);
                MonitorDataRow row = st.getStatus();
                row.put("db", connectionString);
                rowList.add(row);
            }
        }
        return rowList;
    }

    @Override
    public void parseParameters(Map<String, String> parameters) {
    }

    public int[] getRanges() {
        return ranges;
    }

    public void setRanges(int[] ranges) {
        // The array is kept by reference: stats created later start with it, and every stats
        // object receives it at the next harvest.
        this.ranges = ranges;
    }
}
