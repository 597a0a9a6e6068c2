/*
 * Counts messages and bytes sent for each (clientId, topic) key, and at harvest folds all
 * harvested rows into a single total. onSendPublishMsg updates the MqttPublishStats that the
 * inherited getValue returns for the key. afterHarvest later receives rows built from those stats
 * and returns only their sum, under the key "total".
 */
package com.rendarel.apm.bootstrap.plugin.mqtt.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.plugin.mqtt.CollectorNames;
import com.rendarel.apm.bootstrap.plugin.mqtt.stats.MqttPublishStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MqttClientPublishAggregator extends MultiPrimaryKeyAggregator<MqttPublishStats> {
	private static final String CLIENT_ID = "clientId";
	private static final String TOPIC = "topic";
	

	@Override
	public void parseParameters(Map<String, String> parameters) {
		
	}
	
	/**
	 * Arguments go to getValue in primaryKey() order, clientId first and topic second.
	 */
	public void onSendPublishMsg(String clientId, String topic, int bytesCount) {
		MqttPublishStats stats = getValue(clientId, topic);
		stats.onSendMsg(bytesCount);
	}
	/**
	 * A missing column counts as 0, and a null or empty list still yields one all-zero row. For
	 * example, rows (3 messages, 120 bytes) and (2, 80) give msgSentCount 5 and bytesSent 200.
	 */
	public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
		Map<String, List<MonitorDataRow>> res = new HashMap<String, List<MonitorDataRow>>();
		List<MonitorDataRow> totalRowList = new ArrayList<MonitorDataRow>();
		long totalMsgSentCount = 0;
		long totalBytesSent = 0;

		if (collected != null && !collected.isEmpty()) {
			for (MonitorDataRow row : collected) {
				// The casts assume Long values; any other type throws ClassCastException.
				Long msgSentCount = (Long)row.get("msgSentCount");
				Long bytesSent = (Long)row.get("bytesSent");
				if (msgSentCount == null)
					msgSentCount = 0L;

				if (bytesSent == null) 
					bytesSent = 0L;

				totalMsgSentCount += msgSentCount;
				totalBytesSent += bytesSent;
			}
		}
		MonitorDataRow totalRow = new MonitorDataRow();
		totalRow.put("msgSentCount", Long.valueOf(totalMsgSentCount));
		totalRow.put("bytesSent", Long.valueOf(totalBytesSent));
		totalRowList.add(totalRow);

		res.put("total", totalRowList);

		return res;
	
	}
	
	@Override
	protected Class<MqttPublishStats> getValueType() {
		return MqttPublishStats.class;
	}

	/**
	 * Equals the number of names in primaryKey().
	 */
	@Override
	protected int primaryKeyLength() {
		return 2;
	}
	
	@Override
	protected List<String> primaryKey() {
		return Arrays.asList(CLIENT_ID, TOPIC);
	}

	@Override
	public String getName() {
		return CollectorNames.CLIENT_PUBLISH;
	}

}
