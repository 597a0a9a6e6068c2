/*
 * Tracks received messages and their total bytes alongside the base DefaultStats row. onReceiveMsg
 * bumps both counters and getStatus reports their cumulative totals. harvest reports the increase
 * since its previous call, then records the current totals as the new baseline, so each harvest
 * consumes one interval.
 */
package com.rendarel.apm.bootstrap.plugin.mqtt.stats;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.common.DefaultStats;

import java.util.concurrent.atomic.AtomicLong;

public class MqttReceiveStats extends DefaultStats {

	public static final String MESSAGE_RECEIVED_COUNT = "msgReceivedCount";
	public static final String BYTES_RECEIVED = "bytesReceived";
	protected final AtomicLong msgReceivedCount = new AtomicLong(0);
	protected final AtomicLong bytesReceived = new AtomicLong(0);
	protected volatile long msgReceivedCountCountOld;
	protected volatile long bytesReceivedOld;

	@Override
	public MonitorDataRow getStatus() {
		MonitorDataRow row = super.getStatus();
		if (row != null) {
			// The live AtomicLong counters go into the row, not long copies.
			row.put(MESSAGE_RECEIVED_COUNT, msgReceivedCount);
			row.put(BYTES_RECEIVED, bytesReceived);
		}
		return row;
	}

	@Override
	public MonitorDataRow harvest() {

		MonitorDataRow row = super.harvest();
		if (row == null) {
			// The super row may be null; a fresh row keeps the deltas reportable.
			row = new MonitorDataRow();
		}

		long msgReceivedCountNew = msgReceivedCount.get();
		long bytesReceivedNew = bytesReceived.get();

		// With 25 bytes received now and 10 at the last harvest, the row reports 15.
		row.put(MESSAGE_RECEIVED_COUNT, msgReceivedCountNew - msgReceivedCountCountOld);
		row.put(BYTES_RECEIVED, bytesReceivedNew - bytesReceivedOld);

		msgReceivedCountCountOld = msgReceivedCountNew;
		bytesReceivedOld = bytesReceivedNew;

		return row;
	}

	/**
	 * Each call counts one message and adds bytesCount as given.
	 */
	public void onReceiveMsg(int bytesCount) {
		msgReceivedCount.incrementAndGet();
		bytesReceived.addAndGet(bytesCount);
	}

}
