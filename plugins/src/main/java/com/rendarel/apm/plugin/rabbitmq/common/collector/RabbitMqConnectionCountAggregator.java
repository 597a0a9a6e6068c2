/*
 * Keeps counts per connection address: connections created and closed, and channels created and
 * closed. Each increment looks up the stats for the address with getValue, stores the address on
 * first use, then adds the count. At harvest time, afterHarvest folds all per-connection rows into
 * one row returned under the key "total". Rows are keyed by the "connection" column, which holds
 * the address passed to the increment methods.
 */
package com.rendarel.apm.plugin.rabbitmq.common.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;
import com.rendarel.apm.plugin.rabbitmq.RabbitMqUtils;
import com.rendarel.apm.plugin.rabbitmq.common.stats.RabbitMqConnectionCountStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RabbitMqConnectionCountAggregator extends SinglePrimaryKeyAggregator<RabbitMqConnectionCountStats> {

    public void incrementConnectionCreatedCount(String connectionAddr, int count) {
        // The result of getValue is cast and dereferenced without a null check, so the lookup must
        // always return a stats object for the address.
        RabbitMqConnectionCountStats stats = (RabbitMqConnectionCountStats) getValue(connectionAddr);
        // The address is set only while empty, so later calls keep the first value stored.
        if (stats.getConnection() == null) {
            stats.setConnection(connectionAddr);
        }
        stats.incrementConnectionCreatedCount(count);
    }

    public void incrementConnectionClosedCount(String connectionAddr, int count) {
        RabbitMqConnectionCountStats stats = (RabbitMqConnectionCountStats) getValue(connectionAddr);
        if (stats.getConnection() == null) {
            stats.setConnection(connectionAddr);
        }
        stats.incrementConnectionClosedCount(count);
    }

    public void incrementChannelCreatedCount(String connectionAddr, int count) {
        RabbitMqConnectionCountStats stats = (RabbitMqConnectionCountStats) getValue(connectionAddr);
        if (stats.getConnection() == null) {
            stats.setConnection(connectionAddr);
        }
        stats.incrementChannelCreatedCount(count);
    }

    public void incrementChannelClosedCount(String connectionAddr, int count) {
        RabbitMqConnectionCountStats stats = (RabbitMqConnectionCountStats) getValue(connectionAddr);
        if (stats.getConnection() == null) {
            stats.setConnection(connectionAddr);
        }
        stats.incrementChannelClosedCount(count);
    }

    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
        // With no rows there is nothing to total, so null is returned rather than an empty map.
        if (collected == null || collected.isEmpty()) {
            return null;
        } else {
            Map<String, List<MonitorDataRow>> res = new HashMap<String, List<MonitorDataRow>>();
            List<MonitorDataRow> totalRowList = new ArrayList<MonitorDataRow>();
            // A single row collects the sum of every connection, so the result always holds
            // exactly one "total" row.
            MonitorDataRow totalRow = new MonitorDataRow();
            for (MonitorDataRow row : collected) {
                // accumulate count
                RabbitMqUtils.accumulateCount(row, "connectionCount", totalRow);
                RabbitMqUtils.accumulateCount(row, "channelCount", totalRow);
                RabbitMqUtils.accumulateCount(row, "connectionCreated", totalRow);
                RabbitMqUtils.accumulateCount(row, "connectionClosed", totalRow);
                RabbitMqUtils.accumulateCount(row, "channelCreated", totalRow);
                RabbitMqUtils.accumulateCount(row, "channelClosed", totalRow);
            }
            totalRowList.add(totalRow);
            res.put("total", totalRowList);
            return res;
        }
    }

    @Override
    protected Class<RabbitMqConnectionCountStats> getValueType() {
        return RabbitMqConnectionCountStats.class;
    }

    @Override
    protected String primaryKey() {
        // This column holds the same connection address that the increment methods use as their
        // lookup key.
        return "connection";
    }

    @Override
    public String getName() {
        return "connectionCount";
    }

    @Override
    public void parseParameters(Map<String, String> parameters) {

    }
}
