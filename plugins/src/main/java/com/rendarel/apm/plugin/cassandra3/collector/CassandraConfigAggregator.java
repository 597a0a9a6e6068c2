/*
 * Reports one configuration row per registered session at each harvest, rebuilt from
 * SessionHolder's list every time, so it keeps no state of its own. A row carries the session id
 * and host string read from the session's attributes; sessions without a session id are left out.
 * getStatus finds one session's row by scanning that same list.
 */
package com.rendarel.apm.plugin.cassandra3.collector;

import com.datastax.driver.core.Cluster;
import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.collector.api.AbstractAggregator;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.cassandra3.CassandraContext;
import com.rendarel.apm.plugin.cassandra3.CollectorNames;
import com.rendarel.apm.plugin.cassandra3.SessionHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 
 * Cassandra配置监控
 *
 */
public class CassandraConfigAggregator extends AbstractAggregator {

	@Override
	public String getName() {
		return CollectorNames.CASSANDRA_CONFIG;
	}

	@Override
	public List<MonitorDataRow> harvest() {
		return getAllStatus();
	}

	public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
		return null;
	}

	public MonitorDataRow getStatus(Map<String, String> primaryKeyMap) {
		String sessionIdStr = primaryKeyMap.get(CassandraContext.SESSION_ID);
		Integer sessionId;
		try {
			// A missing or non-numeric id throws NumberFormatException, caught here, so the lookup
			// returns null.
			sessionId = Integer.parseInt(sessionIdStr);
		} catch (Exception e) {
			return null;
		}
		CopyOnWriteArrayList<Object> sessionList = SessionHolder.getSessionList();
		for (Object o : sessionList) {
			MonitorDataRow row = buildRow(o);
			if (row == null) {
				continue;
			}
			// Both sides are Integer, so equals matches the id stored by buildRow; e.g. "3" finds
			// the row whose session id is 3.
			if (sessionId.equals(row.get(CassandraContext.SESSION_ID))) {
				return row;
			}
		}
		return null;
	}

	private MonitorDataRow buildRow(Object session) {
		Integer sessionId = (Integer) TransformAccessUtils.getFromLopsAttributeMap(session, CassandraContext.SESSION_ID);
		// Both checks must pass, otherwise the session yields no row; the cluster comes from the
		// session's first field.
		if (sessionId != null) {
			if (session instanceof TransformAccess) {
				MonitorDataRow row = new MonitorDataRow();
				Cluster cluster = (Cluster) ((AttributeAccess) session).getLopsFileds()[0];
				String hosts = (String) TransformAccessUtils.getFromLopsAttributeMap(session, CassandraContext.HOSTS);
				cluster.getConfiguration();
				row.add(CassandraContext.SESSION_ID, sessionId);
				row.add(CassandraContext.HOSTS, hosts);
				return row;
			}
		}
		return null;
	}

	public void clear() {

	}

	public List<MonitorDataRow> getAllStatus() {
		List<MonitorDataRow> result = new ArrayList<>();
		CopyOnWriteArrayList<Object> sessionList = SessionHolder.getSessionList();
		// Iterating the copy-on-write list reads a snapshot, so sessions registered mid-harvest do
		// not disturb the loop.
		for (Object session : sessionList) {
			MonitorDataRow row = buildRow(session);
			if (row != null) {
				result.add(row);
			}
		}
		return result;
	}

	@Override
	public void parseParameters(Map<String, String> parameters) {

	}

}
