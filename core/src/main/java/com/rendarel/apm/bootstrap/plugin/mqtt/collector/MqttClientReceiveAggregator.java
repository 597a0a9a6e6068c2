/*
 * Counts messages and bytes received for each (clientId, topic) key, and reduces all harvested
 * rows to one total row. onReceivePublishMsg updates the MqttReceiveStats that the inherited
 * getValue returns for that key. afterHarvest returns only the summed row, under "total", and
 * leaves the per-key rows out of its result.
 */
package com.rendarel.apm.bootstrap.plugin.mqtt.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.plugin.mqtt.CollectorNames;
import com.rendarel.apm.bootstrap.plugin.mqtt.stats.MqttReceiveStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MqttClientReceiveAggregator extends MultiPrimaryKeyAggregator<MqttReceiveStats> {
	private static final String CLIENT_ID = "clientId";
	private static final String TOPIC = "topic";
	

	@Override
	public void parseParameters(Map<String, String> parameters) {
		
	}
	
	/**
	 * The key order, clientId then topic, matches primaryKey().
	 */
	public void onReceivePublishMsg(String clientId, String topic, int bytesCount) {
		MqttReceiveStats stats = getValue(clientId, topic);
		stats.onReceiveMsg(bytesCount);
	}
	/**
	 * Null columns add 0, and a null or empty list gives one row of zeros. For example, rows (4
	 * messages, 256 bytes) and (1, 64) sum to msgReceivedCount 5 and bytesReceived 320.
	 */
	public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
		Map<String, List<MonitorDataRow>> res = new HashMap<String, List<MonitorDataRow>>();
		List<MonitorDataRow> totalRowList = new ArrayList<MonitorDataRow>();
		long totalMsgReceivedCount = 0;
		long totalBytesReceived = 0;

		if (collected != null && !collected.isEmpty()) {
			for (MonitorDataRow row : collected) {
				// Both columns must hold Long values, or the cast throws ClassCastException.
				Long msgReceivedCount = (Long)row.get("msgReceivedCount");
				Long bytesReceived = (Long)row.get("bytesReceived");
				if (msgReceivedCount == null)
					msgReceivedCount = 0L;

				if (bytesReceived == null) 
					bytesReceived = 0L;

				totalMsgReceivedCount += msgReceivedCount;
				totalBytesReceived += bytesReceived;
			}
		}
		MonitorDataRow totalRow = new MonitorDataRow();
		totalRow.put("msgReceivedCount", Long.valueOf(totalMsgReceivedCount));
		totalRow.put("bytesReceived", Long.valueOf(totalBytesReceived));
		totalRowList.add(totalRow);

		res.put("total", totalRowList);

		return res;
	}
	
	
	@Override
	protected Class<MqttReceiveStats> getValueType() {
		return MqttReceiveStats.class;
	}
	
	/**
	 * Kept equal to the size of primaryKey().
	 */
	@Override
	protected int primaryKeyLength() {
		return 2;
	}
	
	@Override
	protected List<String> primaryKey() {
		return  Arrays.asList(CLIENT_ID, TOPIC);
	}

	@Override
	public String getName() {
		return CollectorNames.CLIENT_RECEIVE;
	}

}
