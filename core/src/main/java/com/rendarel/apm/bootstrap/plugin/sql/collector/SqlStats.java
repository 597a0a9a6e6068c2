/*
 * Extends section timing stats with row counts, a slow-query count, sample trace ids and error
 * text for one SQL key. Row counts are running totals, and the value at the last harvest is saved
 * so that harvest reports the difference. Sample fields are read and cleared at harvest, so each
 * interval keeps its first error and its latest trace ids. getStatus returns totals and samples
 * without resetting them.
 */
package com.rendarel.apm.bootstrap.plugin.sql.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.config.ConfigManager;
import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.ExceptionUtil;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class SqlStats extends DefaultSectionStats {
    /**
     * Public so the aggregator can set the latest raw SQL directly when the stats are keyed by a
     * MyBatis id.
     */
    public AtomicReference<String> sqlString = new AtomicReference<String>();
    private volatile int updatedRowCountOld;
    private volatile int readRowCountOld;

    private AtomicInteger updatedRowCount = new AtomicInteger(0);
    private AtomicInteger readRowCount = new AtomicInteger(0);
    private AtomicReference<String> slowTraceId = new AtomicReference<String>();
    private AtomicReference<String> errorTraceId = new AtomicReference<String>();
    private AtomicReference<String> lastError = new AtomicReference<String>(); //程序抛出的异常,可能为业务异常
    private AtomicReference<String> lastTraceId = new AtomicReference<String>();
    private AtomicReference<String> lastDBName = new AtomicReference<String>();

    private AtomicInteger slowSqlCount = new AtomicInteger(0);


    @Override
    public MonitorDataRow harvest(int[] newRanges) {
        // The totals are read before the base harvest, so the reported deltas and the saved old
        // values come from one snapshot.
        int updatedRowCountNew = updatedRowCount.get();
        int readRowCountNew = readRowCount.get();
        MonitorDataRow sv = super.harvest(newRanges);
        // When the base harvest returns null, the old values are not moved, so the counts carry
        // into the next interval.
        if (sv != null) {
            sv.put("updatedRowCount", updatedRowCountNew - updatedRowCountOld);
            sv.put("readRowCount", readRowCountNew - readRowCountOld);
            sv.put("sqlString", sqlString.get());/*不用置为null sqlString一直都不变*/
            sv.put("slowTraceId", slowTraceId.getAndSet(null));
            sv.put("errorTraceId", errorTraceId.getAndSet(null));
            sv.put("lastError", lastError.getAndSet(null));
            sv.put("lastTraceId", lastTraceId.getAndSet(null));
            sv.put("lastDBName", lastDBName.getAndSet(null));
            sv.put("slowSqlCount", slowSqlCount.getAndSet(0));
            updatedRowCountOld = updatedRowCountNew;
            readRowCountOld = readRowCountNew;
            return sv;
        } else {
            return null;
        }
    }

    @Override
    public MonitorDataRow getStatus() {
        // lastDBName and slowSqlCount are left out here; only harvest reports them.
        MonitorDataRow sv = super.getStatus();
        sv.put("updatedRowCount", updatedRowCount.get());
        sv.put("readRowCount", readRowCount.get());
        sv.put("sqlString", sqlString.get());
        sv.put("slowTraceId", slowTraceId.get());
        sv.put("errorTraceId", errorTraceId.get());
        sv.put("lastError", lastError.get());
        sv.put("lastTraceId", lastTraceId.get());
        return sv;
    }

    @Override
    public void onThrowable(Throwable t) {
        super.onThrowable(t);
        // Only the first error in each interval is kept, and errorTraceId is set with it so both
        // describe the same failure.
        if (lastError.get() == null) {
            String s = ExceptionUtil.getThrowableStackTrace(t,ConfigManager.isHideExceptionMessage());
            lastError.set(s);
            String traceId = TraceCollector.getTraceId();
            if (traceId != null) {
                errorTraceId.set(traceId);
            }
        }
    }

    public boolean onFinally(long used, int updatedRowCount, int readRowCount, int slowSqlThreshold) {
        this.updatedRowCount.addAndGet(updatedRowCount);
        this.readRowCount.addAndGet(readRowCount);
        // The base class decides slowness for the trace sample; slowSqlThreshold is applied
        // separately below.
        boolean isSlowTrace = super.onFinally(used);
        String traceId = TraceCollector.getTraceId();
        /*创建运行状态traceId*//*创建慢查询traceId*/
        if (traceId != null) {
            lastTraceId.set(traceId);
            if (isSlowTrace) {
                slowTraceId.set(traceId);
            }
        }
        // used is in nanoseconds, so dividing by 1,000,000 gives whole milliseconds. With a
        // threshold of 800, 800.9 ms truncates to 800 and is not counted, while 801 ms is counted.
        if (used / 1000000 > slowSqlThreshold) {
            slowSqlCount.incrementAndGet();
        }
        return isSlowTrace;
    }


    public void setLastDBName(String dbName) {
        // A null name is ignored, so the last known database name is kept.
        if (dbName != null)
            lastDBName.set(dbName);
    }
}
