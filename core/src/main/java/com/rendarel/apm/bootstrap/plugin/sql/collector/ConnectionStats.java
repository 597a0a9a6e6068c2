/*
 * Counters for one connection target, added on top of the section timing stats: open, created and
 * destroyed connections, rows updated and read, and the latest SQL whose finish the base class
 * accepted. harvest reports created, destroyed and row counts as the change since the previous
 * harvested row. getStatus reports running totals.
 */
package com.rendarel.apm.bootstrap.plugin.sql.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 数据库连接指标采集
 *
 */
public class ConnectionStats extends DefaultSectionStats {
    
    /**
     * Baselines for the deltas in harvest; only harvest writes them.
     */
    private volatile int createdCountOld;
    
    private volatile int destroyedCountOld;
    
    private volatile int updatedRowCountOld;
    
    private volatile int readRowCountOld;
    
    /**
     * Goes up on create and down on destroy, so it is reported as a current value and never as a
     * delta.
     */
    private AtomicInteger currentCount = new AtomicInteger(0);
    
    private AtomicInteger createdCount = new AtomicInteger(0);
    
    private AtomicInteger destroyedCount = new AtomicInteger(0);
    
    private AtomicReference<String> slowestSql = new AtomicReference<>();
    
    //更新行数
    private AtomicInteger updatedRowCount = new AtomicInteger(0);
    
    //查询行数
    private AtomicInteger readRowCount = new AtomicInteger(0);

    public ConnectionStats() {
    }
    
    public void onConnectionCreated() {
        currentCount.incrementAndGet();
        createdCount.incrementAndGet();
    }
    
    @Override
    public long onStart() {
        // Returns the start timestamp without counting anything; the caller computes the elapsed
        // time in nanoseconds.
        long t = System.nanoTime();
        return t;
    }
    
    public void onConnectionDestroyed() {
        currentCount.decrementAndGet();
        destroyedCount.incrementAndGet();
    }

    /**
     * The sql argument is ignored; only the inherited error count changes.
     */
    public void onError(String sql) {
        errorCount.incrementAndGet();
    }
    
    public void onFinally(long timeUsed, String sql, int updatedCount, int readRowCount) {
        // slowestSql is overwritten only when the base class returns true.
        boolean success = super.onFinallyNoRunningCount(timeUsed);
        if (success) {
            slowestSql.set(sql);
        }
        updatedRowCount.addAndGet(updatedCount);
        this.readRowCount.addAndGet(readRowCount);
    }
    
    @Override
    public MonitorDataRow harvest(int[] newRanges) {
        // The counters are read before the base harvest so the deltas and the new baselines come
        // from one snapshot.
        int createdCountNew = createdCount.get();
        int destroyedCountNew = destroyedCount.get();
        int updatedRowCountNew = updatedRowCount.get();
        int readRowCountNew = readRowCount.get();
        MonitorDataRow csv = super.harvest(newRanges);
        
        if (csv != null) {
            csv.put("currentCount", currentCount.get());
            // Example: a created count of 7 now and 4 at the last harvested row gives 3.
            csv.put("createdCount", createdCountNew - createdCountOld);
            csv.put("destroyedCount", destroyedCountNew - destroyedCountOld);
            csv.put("updatedRowCount", updatedRowCountNew - updatedRowCountOld);
            csv.put("readRowCount", readRowCountNew - readRowCountOld);
            // Clears the stored SQL, so each SQL appears in at most one harvested row.
            csv.put("slowestSql", slowestSql.getAndSet(null));
            // Baselines advance only with a row: the connections of a period without statements
            // are reported with the next row.
            createdCountOld = createdCountNew;
            destroyedCountOld = destroyedCountNew;
            updatedRowCountOld = updatedRowCountNew;
            readRowCountOld = readRowCountNew;
        }
        return csv;
    }
    
    @Override
    public MonitorDataRow getStatus() {
        MonitorDataRow csv = super.getStatus();
        // Totals since creation; slowestSql is read without being cleared.
        csv.put("currentCount", currentCount.get());
        csv.put("createdCount", createdCount.get());
        csv.put("destroyedCount", destroyedCount.get());
        csv.put("updatedRowCount", updatedRowCount.get());
        csv.put("readRowCount", readRowCount.get());
        csv.put("slowestSql", slowestSql.get());
        return csv;
    }
    
}
