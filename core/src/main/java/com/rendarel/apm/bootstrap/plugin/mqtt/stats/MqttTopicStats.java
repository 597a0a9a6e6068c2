/*
 * Extends the URL-level stats with MQTT traffic for one topic by delegating to a private publish
 * tracker and a private receive tracker. onSendMsg and onReceiveMsg route to those trackers.
 * getStatus and harvest call the matching method on each tracker and copy its message and byte
 * values into the row built by UrlStats. A harvest here therefore also advances both trackers'
 * baselines.
 */
package com.rendarel.apm.bootstrap.plugin.mqtt.stats;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.common.url.UrlStats;

public class MqttTopicStats extends UrlStats {

	/**
	 * Owned by this instance; only this class's methods update or harvest these trackers.
	 */
	private final MqttPublishStats publishStats;
	private final MqttReceiveStats receiveStats;

	public MqttTopicStats() {
		publishStats = new MqttPublishStats();
		receiveStats = new MqttReceiveStats();
	}

	@Override
	public MonitorDataRow getStatus() {
		MonitorDataRow row = super.getStatus();
		if (row != null) {
			// Runs only when the base row exists, and only the four keys copied below are taken
			// from the sub-rows.
			MonitorDataRow publishRow = publishStats.getStatus();
			MonitorDataRow receiveRow = receiveStats.getStatus();
			row.put(MqttReceiveStats.MESSAGE_RECEIVED_COUNT, receiveRow.get(MqttReceiveStats.MESSAGE_RECEIVED_COUNT));
			row.put(MqttPublishStats.MESSAGE_SENT_COUNT, publishRow.get(MqttPublishStats.MESSAGE_SENT_COUNT));
			row.put(MqttReceiveStats.BYTES_RECEIVED, receiveRow.get(MqttReceiveStats.BYTES_RECEIVED));
			row.put(MqttPublishStats.BYTES_SENT, publishRow.get(MqttPublishStats.BYTES_SENT));
		}
		return row;
	}

	@Override
	public MonitorDataRow harvest() {
		MonitorDataRow row = super.harvest();
		if (row == null) {
			row = new MonitorDataRow();
		}

		// Both sub-harvests always return a row, because each builds one when its super row is
		// null, so the get calls below have a row to read.
		MonitorDataRow publishRow = publishStats.harvest();
		MonitorDataRow receiveRow = receiveStats.harvest();
		row.put(MqttReceiveStats.MESSAGE_RECEIVED_COUNT, receiveRow.get(MqttReceiveStats.MESSAGE_RECEIVED_COUNT));
		row.put(MqttPublishStats.MESSAGE_SENT_COUNT, publishRow.get(MqttPublishStats.MESSAGE_SENT_COUNT));
		row.put(MqttReceiveStats.BYTES_RECEIVED, receiveRow.get(MqttReceiveStats.BYTES_RECEIVED));
		row.put(MqttPublishStats.BYTES_SENT, publishRow.get(MqttPublishStats.BYTES_SENT));
		return row;
	}

	/**
	 * Routes to the receive tracker, which updates both its message count and its byte total.
	 */
	public void onReceiveMsg(int bytesCount) {
		receiveStats.onReceiveMsg(bytesCount);
	}

	public void onSendMsg(int bytesCount) {
		publishStats.onSendMsg(bytesCount);
	}

}
