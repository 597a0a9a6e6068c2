/*
 * Aggregates consume statistics per connection, on top of the shared connection-invoke aggregator.
 * The per-message updates (message count, bytes, largest message) act on the inherited
 * thread-locals statsLocal and startTimeLocal, so they take effect only on a thread where both are
 * set. Ack, reject and requeue counts instead take a connection key and look up the stats with
 * getValue, so they do not depend on those thread-locals. The doExtraCollectAfterHarvest hook
 * folds each connection's consumer counters into the model-wide row.
 */
package com.rendarel.apm.plugin.rabbitmq.consumer.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;
import com.rendarel.apm.plugin.rabbitmq.RabbitMqUtils;
import com.rendarel.apm.plugin.rabbitmq.common.collector.RabbitMqConnectionInvokeAggregator;
import com.rendarel.apm.plugin.rabbitmq.consumer.stats.RabbitMqConnectionConsumeInvokeStats;

import java.util.Map;

/**
 * @Description : RabbitMQ Consumer 监控数据信息聚合器. <br>
 */
@SuppressWarnings("unused")
public class RabbitMqConnectionConsumeInvokeAggregator
                                   extends
                                   RabbitMqConnectionInvokeAggregator<RabbitMqConnectionConsumeInvokeStats> {

    @Override
    public String getName() {
        return "connectionConsume";
    }

    @Override
    protected Class<RabbitMqConnectionConsumeInvokeStats> getValueType() {
        return RabbitMqConnectionConsumeInvokeStats.class;
    }

    /**
     * No parameters are read here. The collector passes its configuration only to the pushConsume
     * aggregator.
     */
    @Override
    public void parseParameters(Map<String, String> parameters) {

    }

    /**
     * Does nothing unless both thread-locals are set, so a call on a thread with no active consume
     * is ignored.
     */
    public void setMaxSingleMsgBytes(int bytesCount) {
        if (!isEnable) {
            return;
        }

        RabbitMqConnectionConsumeInvokeStats stats = statsLocal.get();
        Long startTime = startTimeLocal.get();
        if (stats != null && startTime != null) {
            stats.setMaxSingleMsgBytes(bytesCount);
        }
    }

    public void incrementConsumedMsgCount() {
        if (!isEnable) {
            return;
        }

        RabbitMqConnectionConsumeInvokeStats stats = statsLocal.get();
        Long startTime = startTimeLocal.get();
        if (stats != null && startTime != null) {
            stats.incrementConsumedMsgCount();
        }
    }

    public void incrementConsumedBytesCount(int count) {
        if (!isEnable) {
            return;
        }

        RabbitMqConnectionConsumeInvokeStats stats = statsLocal.get();
        Long startTime = startTimeLocal.get();
        if (stats != null && startTime != null) {
            stats.incrementConsumedBytesCount(count);
        }
    }

    public void incrementManualAckCount(String connection, int ackedMsgCount) {
        if (!isEnable) {
            return;
        }

        // getValue is keyed by the connection string, which onAck and onReject take from
        // channel.getConnection().toString().
        RabbitMqConnectionConsumeInvokeStats stats = getValue(connection);
        if (stats != null) {
            stats.incrementManualAckCount(ackedMsgCount);
        }
    }

    public void incrementRejectCount(String connection, int rejectedMsgCount) {
        if (!isEnable) {
            return;
        }

        RabbitMqConnectionConsumeInvokeStats stats = getValue(connection);
        if (stats != null) {
            stats.incrementRejectCount(rejectedMsgCount);
        }
    }

    public void incrementRequeueCount(String connection, int requeuedMsgCount) {
        if (!isEnable) {
            return;
        }

        RabbitMqConnectionConsumeInvokeStats stats = getValue(connection);
        if (stats != null) {
            stats.incrementRequeueCount(requeuedMsgCount);
        }
    }

    /**
     * A consume goes from the broker to this application.
     */
    @Override
    protected void collectTransaction(long timeUsed, boolean hasError, String broker) {
        // Records the transaction under the environment id and the current transaction name,
        // tagged "RabbitMqConsumer", the same name as the collector.
        TransactionCollector.collect(timeUsed, hasError, broker, String.valueOf(IdentityConfigManager.getEnvId()), TransactionCollector.getTxName(), "RabbitMqConsumer");
    }

    @Override
    protected void doExtraCollectAfterHarvest(MonitorDataRow addtionalData, MonitorDataRow modelCollectData) {
        // The per-connection counts are added into the model row. maxSingleMsgBytes is combined as
        // a maximum rather than a sum, because the largest message across connections is the
        // largest of their maxima.
        RabbitMqUtils.accumulateCount(addtionalData, "consumedMsgCount", modelCollectData);
        RabbitMqUtils.accumulateCount(addtionalData, "consumedBytes", modelCollectData);
        RabbitMqUtils.accumulateCount(addtionalData, "manualAckCount", modelCollectData);
        RabbitMqUtils.accumulateCount(addtionalData, "rejectCount", modelCollectData);
        RabbitMqUtils.accumulateCount(addtionalData, "requeueCount", modelCollectData);
        RabbitMqUtils.accumulateCount(addtionalData, "unackedMsgCount", modelCollectData);
        RabbitMqUtils.setMax(addtionalData, "maxSingleMsgBytes", modelCollectData);
    }
}
