/*
 * Adds document counts to the call timing that the parent class keeps. Callers add returned and
 * changed documents as they go, and each harvest passes the running totals and their last
 * baselines to HarvestUtil. getStatus reports the raw totals.
 */
package com.rendarel.apm.plugin.mongodb.stats;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.common.DefaultServerNodeStats;
import com.rendarel.apm.bootstrap.utils.HarvestUtil;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The timing of the calls of one namespace and command, with the documents they returned
 * (queryCount) and changed (updateCount).
 */
public class MongoClientStats extends DefaultServerNodeStats {

    private final AtomicLong queryCount = new AtomicLong(0);

    /**
     * Baseline of queryCount from the previous harvest; it is replaced by whatever HarvestUtil
     * returns.
     */
    private volatile long queryCountOld;

    private final AtomicLong updateCount = new AtomicLong(0);

    private volatile long updateCountOld;

    public void incrementQueryCount(long count) {
        queryCount.addAndGet(count);
    }

    public void incrementUpdateCount(long count) {
        updateCount.addAndGet(count);
    }

    @Override
    public MonitorDataRow harvest(int[] newRanges) {
        MonitorDataRow row = super.harvest(newRanges);
        if (row == null) {
            // With no row from the parent, both baselines stay as they are, so the next harvest
            // still starts from the last one.
            return null;
        }
        queryCountOld = HarvestUtil.getMetricCount(queryCount, queryCountOld, "queryCount", row);
        updateCountOld = HarvestUtil.getMetricCount(updateCount, updateCountOld, "updateCount", row);
        return row;
    }

    @Override
    public MonitorDataRow getStatus() {
        MonitorDataRow row = super.getStatus();
        row.put("queryCount", queryCount.get());
        row.put("updateCount", updateCount.get());
        return row;
    }
}
