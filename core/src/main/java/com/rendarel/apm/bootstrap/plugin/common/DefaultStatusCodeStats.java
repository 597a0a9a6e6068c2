package com.rendarel.apm.bootstrap.plugin.common;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.StatsBase;
import com.rendarel.apm.bootstrap.utils.HarvestUtil;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The count of one status code and the last url or host that got it.
 */
public class DefaultStatusCodeStats implements StatsBase {

    private final AtomicLong count = new AtomicLong(0);

    /**
     * The count as it was at the last harvest.
     */
    private volatile long countOld;

    private final AtomicReference<String> url = new AtomicReference<String>();

    public AtomicLong getCount() {
        return count;
    }

    public AtomicReference<String> getUrl() {
        return url;
    }

    /**
     * @return the count since the last harvest and the last url, null when the code was not seen
     */
    @Override
    public MonitorDataRow harvest() {
        // A code not seen this period gives no row, and countOld stays as it is.
        if (count.get() == countOld) {
            return null;
        }
        MonitorDataRow row = new MonitorDataRow();
        countOld = HarvestUtil.getMetricCount(count, countOld, "count", row);
        // url is not cleared here. Each counted response sets it, so the row carries the last url
        // seen.
        row.put("url", url.get());
        return row;
    }

    @Override
    public MonitorDataRow getStatus() {
        MonitorDataRow row = new MonitorDataRow();
        row.put("count", count.get());
        row.put("url", url.get());
        return row;
    }
}
