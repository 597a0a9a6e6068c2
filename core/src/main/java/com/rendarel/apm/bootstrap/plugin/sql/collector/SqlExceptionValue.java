/*
 * Tracks one exception group: a running total, plus the first message, stack trace and SQL seen
 * since the last harvest. harvest reports how much the count rose since the previous harvest and
 * clears the samples so the next failure refills them. getStatus reads everything without
 * resetting.
 */
package com.rendarel.apm.bootstrap.plugin.sql.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.StatsBase;
import com.rendarel.apm.bootstrap.config.ConfigManager;
import com.rendarel.apm.bootstrap.utils.ExceptionUtil;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class SqlExceptionValue implements StatsBase {
    private AtomicInteger count = new AtomicInteger(0);
    private AtomicReference<String> message = new AtomicReference<String>();
    private AtomicReference<String> stackTrace = new AtomicReference<String>();
    private AtomicReference<String> sql = new AtomicReference<String>();

    /**
     * Holds the total at the last harvest; harvest subtracts it to get the count for the interval.
     */
    private volatile int countOld;

    public void onThrowable(Throwable t, String sql) {
        count.incrementAndGet();
        // Only the first sample in each interval is kept; later ones are dropped until harvest
        // resets the fields to null.
        if (message.get() == null) {
            message.set(t.getMessage());
        }

        if (stackTrace.get() == null) {
            String s = ExceptionUtil.getThrowableStackTrace(t, ConfigManager.isHideExceptionMessage());
            stackTrace.set(s);
        }
        if (this.sql.get()==null)
            this.sql.set(sql);
    }

    @Override
    public MonitorDataRow getStatus() {
        MonitorDataRow result = new MonitorDataRow();
        result.put("count", count.get());
        result.put("message", message.get());
        result.put("stackTrace", stackTrace.get());
        result.put("sql",sql.get());
        return result;
    }

    @Override
    public MonitorDataRow harvest() {
        int countNew = count.get();
        // Example: a total of 12 with countOld 9 reports a count of 3. With no new errors the
        // method returns null and leaves the samples in place.
        int errorCount = countNew - countOld;
        if (errorCount > 0) {
            MonitorDataRow result = new MonitorDataRow();
            result.put("count", errorCount);
            countOld = countNew;
            String m = message.getAndSet(null);
            if (m != null) {
                result.put("message", m);
            }
            String st = stackTrace.getAndSet(null);
            if (st != null) {
                result.put("stackTrace", st);
            }
            String sqlstring = sql.getAndSet(null);
            if (sqlstring!=null) {
                result.put("sql", sqlstring);
            }
            return result;
        } else
            return null;
    }
}
