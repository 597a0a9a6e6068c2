/*
 * Counts published messages and their total bytes on top of the base DefaultStats row. onSendMsg
 * feeds two running counters. getStatus reports the running totals, while harvest reports only
 * what built up since the previous harvest and then moves its baseline forward.
 */
package com.rendarel.apm.bootstrap.plugin.mqtt.stats;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.common.DefaultStats;

import java.util.concurrent.atomic.AtomicLong;

public class MqttPublishStats extends DefaultStats {

	public static final String MESSAGE_SENT_COUNT = "msgSentCount";
	public static final String BYTES_SENT = "bytesSent";
	protected final AtomicLong msgSentCount = new AtomicLong(0);
	protected final AtomicLong bytesSent = new AtomicLong(0);
	protected volatile long msgSentCountCountOld;
	protected volatile long bytesSentOld;

	@Override
	public MonitorDataRow getStatus() {
		MonitorDataRow row = super.getStatus();
		if (row != null) {
			// Puts the AtomicLong objects themselves, not long snapshots of them.
			row.put(MESSAGE_SENT_COUNT, msgSentCount);
			row.put(BYTES_SENT, bytesSent);
		}
		return row;
	}

	@Override
	public MonitorDataRow harvest() {

		MonitorDataRow row = super.harvest();
		if (row == null) {
			row = new MonitorDataRow();
		}

		long msgSentCountNew = msgSentCount.get();
		long bytesSentNew = bytesSent.get();

		// Each value is the change since the last harvest: a counter at 10 with a baseline of 4
		// reports 6.
		row.put(MESSAGE_SENT_COUNT, msgSentCountNew - msgSentCountCountOld);
		row.put(BYTES_SENT, bytesSentNew - bytesSentOld);

		// The baselines take the values read above rather than a fresh read, so sends counted
		// after those reads appear in the next harvest.
		msgSentCountCountOld = msgSentCountNew;
		bytesSentOld = bytesSentNew;

		return row;
	}

	public void onSendMsg(int bytesCount) {
		msgSentCount.incrementAndGet();
		bytesSent.addAndGet(bytesCount);
	}

}
