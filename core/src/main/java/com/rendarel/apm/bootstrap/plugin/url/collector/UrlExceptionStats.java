/*
 * Holds a cumulative exception counter for one key and reports it either as a running total
 * through getStatus or as the increase since the last harvest.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.StatsBase;

import java.util.concurrent.atomic.AtomicLong;

public class UrlExceptionStats implements StatsBase {
    
    /**
     * Counter value at the last harvest that emitted a row, used as the baseline for the next
     * delta.
     */
    private volatile long exceptionCountOld;
    private AtomicLong exceptionCount= new AtomicLong();
    public AtomicLong getExceptionCount() {
        return exceptionCount;
    }

    public void setInvokeCount(AtomicLong exceptionCount) {
        this.exceptionCount = exceptionCount;
    }

    public MonitorDataRow getStatus() {
        MonitorDataRow row = new MonitorDataRow();
        row.put("exceptionCount", exceptionCount.get());
        return row;
    }

    @Override
    public MonitorDataRow harvest() {
        MonitorDataRow row = new MonitorDataRow();
        long exceptionCountLong = exceptionCount.get();
        long newExceptionCount = exceptionCountLong - exceptionCountOld;
        // For a counter of 7 and an old value of 4, the row carries 3 and old becomes 7; with no
        // new exceptions, harvest returns null instead of a row.
        if (newExceptionCount > 0) {
            row.put("exceptionCount", newExceptionCount);
            exceptionCountOld = exceptionCountLong;
            return row;
        }
        return null;
    }
}
