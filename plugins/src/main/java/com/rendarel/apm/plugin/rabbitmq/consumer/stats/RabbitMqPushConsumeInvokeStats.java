/*
 * Adds an unacknowledged-message count to the status and harvest rows of the inherited consume
 * stats. The count is looked up by consumer identifier, so a caller must set the identifier before
 * the count reflects anything.
 */
package com.rendarel.apm.plugin.rabbitmq.consumer.stats;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.plugin.rabbitmq.RabbitMqUtils;
import com.rendarel.apm.plugin.rabbitmq.bpreload.RabbitMqConsumeInvokeStats;

public class RabbitMqPushConsumeInvokeStats extends RabbitMqConsumeInvokeStats {

	/**
	 * Lookup key for the unacked count. It stays null until setConsumerIdentifier is called, and
	 * while null the count is 0.
	 */
	private String consumerIdentifier;
	
	public String getConsumerIdentifier() {
		return consumerIdentifier;
	}

	public void setConsumerIdentifier(String consumerIdentifier) {
		this.consumerIdentifier = consumerIdentifier;
	}
	
	@Override
	public MonitorDataRow getStatus() {
		MonitorDataRow row = super.getStatus();
		row.put("unackedMsgCount", getUnackedMsgCount());
		return row;
	}
	
	@Override
	public MonitorDataRow harvest(int[] newRanges) {
		MonitorDataRow row = super.harvest(newRanges);
		// A null harvest row is passed through without the extra count.
		if (row != null) {
			row.put("unackedMsgCount", getUnackedMsgCount());
		}
		return row;
	}
	
	private long getUnackedMsgCount() {
		long unackedMsgCount = 0;
		
		// The lookup runs on every status or harvest call, so the value is current at that moment
		// and is not cached.
		if (consumerIdentifier != null) {
			unackedMsgCount = RabbitMqUtils.getUnackedMsgCountByConsumerId(consumerIdentifier);
		}
		
		return unackedMsgCount;
	}
}
