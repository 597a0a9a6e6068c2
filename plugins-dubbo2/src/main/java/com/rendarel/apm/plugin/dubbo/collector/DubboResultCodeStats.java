/*
 * Keeps a running call count and the last method name for one result code. getStatus reports the
 * running total, while harvest reports only the increase since its previous call and then moves
 * the baseline forward.
 */
package com.rendarel.apm.plugin.dubbo.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.StatsBase;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class DubboResultCodeStats implements StatsBase {

    private static final String FIELD_RESULT_CODE_COUNT = "count";

    private static final String FIELD_LAST_METHOD = "lastMethod";

    private AtomicLong count = new AtomicLong(0);

    private AtomicReference<String> lastMethod = new AtomicReference<String>();

    /**
     * Count seen at the previous harvest; a count of 42 after a previous 30 yields 12 and stores
     * 42.
     */
    private long countOld;

    public void onFinally(String method) {
        count.getAndIncrement();
        lastMethod.set(method);
    }

    public MonitorDataRow getStatus() {
        MonitorDataRow dataRow = new MonitorDataRow();
        dataRow.put(FIELD_RESULT_CODE_COUNT, count.get());
        dataRow.put(FIELD_LAST_METHOD, lastMethod.get());

        return dataRow;
    }

    /**
     * 获取自上次采集以来的采样
     * 
     * @return 采样数据MonitorDataRow
     */
    public MonitorDataRow harvest() {
        MonitorDataRow dataRow = new MonitorDataRow();
        long countNew = count.get();
        dataRow.put(FIELD_RESULT_CODE_COUNT, countNew - countOld);
        // The last method is reported but not cleared, so it repeats in later harvests until a new
        // call replaces it.
        dataRow.put(FIELD_LAST_METHOD, lastMethod.get());
        countOld = countNew;
        return dataRow;
    }
}
