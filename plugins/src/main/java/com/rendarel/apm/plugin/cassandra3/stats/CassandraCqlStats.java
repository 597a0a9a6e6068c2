/*
 * Adds CQL row counts to the base Cassandra stats. getStatus reports the running totals without
 * changing them, while harvest reports and then clears the query row count.
 */
package com.rendarel.apm.plugin.cassandra3.stats;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.plugin.cassandra3.apreload.CassandraStats;

import java.util.concurrent.atomic.AtomicLong;

public class CassandraCqlStats extends CassandraStats
{

    private final AtomicLong queryRowCount = new AtomicLong();

    private final AtomicLong updateRowCount = new AtomicLong();
    
    public CassandraCqlStats() {
	}

    public void incrementQueryRowCount(long count)
    {
        // addAndGet keeps concurrent increments from being lost.
        queryRowCount.addAndGet(count);
    }

    @Override
    public MonitorDataRow getStatus()
    {
        MonitorDataRow status = super.getStatus();
        status.put("queryRowCount", queryRowCount.get());
        status.put("updateRowCount", updateRowCount.get());
        return status;
    }

    @Override
    public MonitorDataRow harvest(int[] cmdgory)
    {
        MonitorDataRow result = super.harvest(cmdgory);
        // If the base harvest returns null, queryRowCount is left as is and carries over to the
        // next harvest.
        if (result == null)
        {
            return null;
        }
        // getAndSet reads and zeroes in one atomic step, so rows added during the harvest go to
        // the next one; 120 rows gives 120, and an immediate second harvest gives 0.
        result.put("queryRowCount", queryRowCount.getAndSet(0L));
        return result;
    }

}
