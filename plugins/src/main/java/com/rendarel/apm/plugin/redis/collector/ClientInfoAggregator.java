/*
 * Holds a snapshot of the client library version, the Redis deployment mode and the current node
 * list, and reports it through constructItemRow as one row under the name clientInfo. Setters
 * overwrite the state, and each row reflects whatever was last set. It keeps no counters, so clear
 * and parseParameters have nothing to reset or read.
 */
package com.rendarel.apm.plugin.redis.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.NonePrimaryKeyAggregator;
import com.rendarel.apm.plugin.redis.collector.commons.RedisModeEnum;
import com.rendarel.apm.plugin.redis.collector.commons.RedisTransformHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ClientInfoAggregator extends NonePrimaryKeyAggregator {
	private static final String STATICTICS_KEY_CLIENT_VERSION = "clientInfo";
	private static final String STATICTICS_KEY_VERSION = "version";
	private static final String STATICTICS_KEY_MODE = "mode";
	private static final String STATICTICS_KEY_CURRENT_NODES = "nodes";

	private String clientVersion;
	/**
	 * Defaults to STANDALONE so constructItemRow can call getCode before any setMode call.
	 */
	private RedisModeEnum mode = RedisModeEnum.STANDALONE;

	private List<String> clusterNodes = new ArrayList<String>();

	@Override
	public MonitorDataRow constructItemRow() {
		// The version column holds null until setClientVersion has run; the node list is passed
		// through RedisTransformHelper.normalizeList before it goes into the row.
		return new MonitorDataRow().add(STATICTICS_KEY_VERSION, clientVersion).add(STATICTICS_KEY_MODE, mode.getCode())
				.add(STATICTICS_KEY_CURRENT_NODES, RedisTransformHelper.normalizeList(clusterNodes));
	}

	public void setClientVersion(String jedisVersion) {
		this.clientVersion = jedisVersion;
	}

	@Override
	public void parseParameters(Map<String, String> parameters) {

	}

	@Override
	public String getName() {
		return STATICTICS_KEY_CLIENT_VERSION;
	}

	@Override
	public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> rows) {
		return null;
	}

	@Override
	public List<MonitorDataRow> getAllStatus() {
		return null;
	}

	@Override
	public void clear() {

	}

	public List<String> getClusterNodes() {
		return clusterNodes;
	}

	/**
	 * Stores the caller's list reference rather than a copy, so later changes the caller makes to
	 * that list appear in the next row; getClusterNodes likewise hands out the live list.
	 */
	public void setClusterNodes(List<String> nodes) {
		this.clusterNodes = nodes;
	}

	public RedisModeEnum getMode() {
		return mode;
	}

	public void setMode(RedisModeEnum mode) {
		this.mode = mode;
	}

}
