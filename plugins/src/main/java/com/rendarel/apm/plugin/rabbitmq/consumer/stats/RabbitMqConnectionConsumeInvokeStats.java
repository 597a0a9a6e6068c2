/*
 * Adds an unacknowledged-message count, looked up through the inherited connection field, to each
 * status row and to each non-null harvest row that the inherited consume stats produce.
 */
package com.rendarel.apm.plugin.rabbitmq.consumer.stats;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.plugin.rabbitmq.RabbitMqUtils;
import com.rendarel.apm.plugin.rabbitmq.bpreload.RabbitMqConsumeInvokeStats;

public class RabbitMqConnectionConsumeInvokeStats extends RabbitMqConsumeInvokeStats {

	@Override
	public MonitorDataRow getStatus() {
		MonitorDataRow row = super.getStatus();
		row.put("unackedMsgCount", getUnackedMsgCount());
		return row;
	}

	@Override
	public MonitorDataRow harvest(int[] newRanges) {
		MonitorDataRow row = super.harvest(newRanges);
		// A null row from the parent harvest is returned unchanged, with no count added.
		if (row != null) {
			row.put("unackedMsgCount", getUnackedMsgCount());
		}
		return row;
	}

	private long getUnackedMsgCount() {
		long unackedMsgCount = 0;

		// With no connection set, the count is reported as 0 and RabbitMqUtils is not called.
		if (connection != null) {
			unackedMsgCount = RabbitMqUtils.getUnackedMsgCountByConnUrl(connection);
		}

		return unackedMsgCount;
	}

}
