/*
 * Base class for aggregators that time RabbitMQ calls per connection. One call is bracketed on one
 * thread: onStart finds the stats for the connection and saves them with a start time in
 * thread-locals, onError marks that call as failed, and onFinally works out the elapsed
 * nanoseconds, records them, reports a transaction and clears the thread-locals. afterHarvest
 * merges all per-connection rows into one "total" row. Subclasses supply the value type, the name
 * and any extra fields to merge. They may also override collectTransaction to change how the
 * transaction is reported.
 */
package com.rendarel.apm.plugin.rabbitmq.common.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;
import com.rendarel.apm.plugin.rabbitmq.RabbitMqUtils;
import com.rendarel.apm.plugin.rabbitmq.apreload.RabbitMqInvokeStats;
import com.rabbitmq.client.impl.AMQConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class RabbitMqConnectionInvokeAggregator<T extends RabbitMqInvokeStats> extends SinglePrimaryKeyAggregator<T> {

    /**
     * These thread-locals carry a call's state from onStart to onFinally, so all three calls must
     * run on the same thread.
     */
    protected final ThreadLocal<Long> startTimeLocal = new ThreadLocal<Long>();
    protected final ThreadLocal<T> statsLocal = new ThreadLocal<T>();
    /**
     * This stays unset unless onError found stats for the current call; onFinally reads null as
     * "no error".
     */
    private final ThreadLocal<Boolean> errorLocal = new ThreadLocal<Boolean>();

    public void onStart(AMQConnection connection) {
        if (!isEnable) {
            return;
        }
        // The connection's toString() is the key, so connections that print the same share one
        // stats object.
        String connectionAsString = connection.toString();
        T stats = (T) getValue(connectionAsString);
        stats.setConnection(connectionAsString);
        long startTime = stats.onStart();
        // When onStart returns early because the aggregator is disabled, nothing is stored.
        // onError and onFinally then find null and record nothing.
        statsLocal.set(stats);
        startTimeLocal.set(startTime);
    }

    public void onError(String errorTraceId) {
        if (!isEnable) {
            return;
        }
        T stats = statsLocal.get();
        // onError only has an effect after a successful onStart on this thread.
        if (stats != null) {
            stats.onError(errorTraceId);
            errorLocal.set(Boolean.TRUE);
        }
    }

    public void onFinally() {
        if (!isEnable) {
            return;
        }
        T stats = statsLocal.get();
        Long startTime = startTimeLocal.get();
        // Both values must be present; otherwise nothing is recorded, but the thread-locals are
        // still cleared below.
        if (stats != null && startTime != null) {
            // startTime comes from stats.onStart(), so it must be on the System.nanoTime() scale
            // for this difference to make sense.
            long timeUsed = System.nanoTime() - startTime;
            // When onFinally returns true, the current trace id becomes the slow trace id for the
            // connection.
            if (stats.onFinally(timeUsed)) {
                stats.setSlowTraceId(TraceCollector.getTraceId());
            }
            Boolean hasError = errorLocal.get();
            if (hasError == null) {
                hasError = Boolean.FALSE;
            }
            String node = stats.getConnection();
            // Reports the call as a transaction with the peer "RabbitMq:" plus the connection string.
            collectTransaction(timeUsed, hasError, "RabbitMq:" + node);
        }
        // The state is cleared after each call so that a reused thread does not carry one call's
        // stats, start time or error flag into the next call.
        statsLocal.remove();
        startTimeLocal.remove();
        errorLocal.remove();
    }

    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
        if (collected == null || collected.isEmpty()) {
            return null;
        } else {
            Map<String, List<MonitorDataRow>> res = new HashMap<String, List<MonitorDataRow>>();
            List<MonitorDataRow> totalRowList = new ArrayList<MonitorDataRow>();
            MonitorDataRow totalRow = new MonitorDataRow();
            for (MonitorDataRow row : collected) {
                // accumulate count
                RabbitMqUtils.accumulateCount(row, "invokeCount", totalRow);
                RabbitMqUtils.accumulateCount(row, "errorCount", totalRow);
                RabbitMqUtils.accumulateCount(row, "totalTime", totalRow);

                // range
                RabbitMqUtils.accumulateCount(row, "range1", totalRow);
                RabbitMqUtils.accumulateCount(row, "range2", totalRow);
                RabbitMqUtils.accumulateCount(row, "range3", totalRow);
                RabbitMqUtils.accumulateCount(row, "range4", totalRow);
                RabbitMqUtils.accumulateCount(row, "range5", totalRow);
                RabbitMqUtils.accumulateCount(row, "range6", totalRow);

                // max time
                boolean isMax = RabbitMqUtils.setMax(row, "maxTime", totalRow);
                if (isMax) {
                    RabbitMqUtils.setStringValIfNull(row, "slowTraceId", totalRow);
                }
                // errorTraceId is copied from the rows whether or not the row supplied the maximum
                // time.
                RabbitMqUtils.setStringValIfNull(row, "errorTraceId", totalRow);

                // Lets the subclass merge its own fields from each row into the total, inside the
                // same loop.
                doExtraCollectAfterHarvest(row, totalRow);
            }
            totalRowList.add(totalRow);
            res.put("total", totalRowList);
            return res;
        }
    }

    /**
     * A publish goes from this application to the broker; the consume aggregator reverses it.
     */
    protected void collectTransaction(long timeUsed, boolean hasError, String broker) {
        // The environment id is reported as a string, together with the broker label from
        // onFinally, the current transaction name and the fixed type "RabbitMqProducer".
        TransactionCollector.collect(timeUsed, hasError, String.valueOf(IdentityConfigManager.getEnvId()), broker, TransactionCollector.getTxName(), "RabbitMqProducer");
    }

    /**
     * Called once for each harvested row, after the shared fields have been merged into totalRow.
     */
    protected abstract void doExtraCollectAfterHarvest(MonitorDataRow row, MonitorDataRow totalRow);


    @Override
    protected String primaryKey() {
        // This matches the key used in onStart: the connection's toString() value.
        return "connection";
    }

    @Override
    protected abstract Class<T> getValueType();

    @Override
    public abstract String getName();
}
