/*
 * Connection-level publish stats. They use the per-thread stats and start time held by the parent
 * aggregator. The publish counters only change the stats of the current thread while both thread
 * locals are set. After each harvest, the publish count, byte and max-size columns of every row
 * are handed to RabbitMqUtils together with the total row.
 */
package com.rendarel.apm.plugin.rabbitmq.producer.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.plugin.rabbitmq.RabbitMqUtils;
import com.rendarel.apm.plugin.rabbitmq.common.collector.RabbitMqConnectionInvokeAggregator;
import com.rendarel.apm.plugin.rabbitmq.producer.stats.RabbitMqPublishInvokeStats;

public class RabbitMqConnectionPublishInvokeAggregator extends RabbitMqConnectionInvokeAggregator<RabbitMqPublishInvokeStats> {
	public void setMaxSingleMsgBytes(int bytesCount){
		// Disabled aggregators ignore size updates entirely.
		if (!isEnable) {
			return;
		}
		RabbitMqPublishInvokeStats stats = statsLocal.get();
		Long startTime = startTimeLocal.get();
		// Both thread locals must be present, meaning a start is recorded on this thread and not
		// yet cleared. Otherwise the call is silently dropped.
		if (stats == null || startTime == null) {
			return;
		}
		stats.setMaxSingleMsgBytes(bytesCount);
	}
	public void incrementPublishedBytesCount(int count) {
		if (!isEnable) {
			return;
		}
		RabbitMqPublishInvokeStats stats = statsLocal.get();
		Long startTime = startTimeLocal.get();
		if (stats == null || startTime == null) {
			return;
		}
		stats.incrementPublishedBytesCount(count);
	}
	
	/**
	 * Unlike its two siblings, this method has no isEnable check. It still needs both thread
	 * locals set.
	 */
	public void incrementPublishedMsgCount() {
		RabbitMqPublishInvokeStats stats = statsLocal.get();
		Long startTime = startTimeLocal.get();
		if (stats == null || startTime == null) {
			return;
		}
		stats.incrementPublishedMsgCount();
	}
	
	@Override
	protected void doExtraCollectAfterHarvest(MonitorDataRow row, MonitorDataRow totalRow) {
		RabbitMqUtils.accumulateCount(row, "publishedMsgCount", totalRow);
		RabbitMqUtils.accumulateCount(row, "publishedBytes", totalRow);
		RabbitMqUtils.setMax(row, "maxSingleMsgBytes", totalRow);
	}

	@Override
	protected Class<RabbitMqPublishInvokeStats> getValueType() {
		return RabbitMqPublishInvokeStats.class;
	}
	
	@Override
    public String getName() {
        return "connectionPublish";
    }
}
