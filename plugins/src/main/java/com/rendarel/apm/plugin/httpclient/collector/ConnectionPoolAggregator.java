/*
 * Reports pool-wide connection counts for each tracked org.apache.http pooling manager. It walks
 * the shared list from PoolObjectHolder and builds a row per manager. harvest and getAllStatus
 * return the same rows. getStatus returns the first row whose poolId matches the key it is given.
 */
package com.rendarel.apm.plugin.httpclient.collector;

import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.collector.api.AbstractAggregator;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.PoolObjectHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.pool.PoolStats;

public class ConnectionPoolAggregator extends AbstractAggregator{
	@Override
	public List<MonitorDataRow> harvest() {
		return getAllStatus();
	}

	@Override
	public String getName() {		
		return "connectionPool";
	}
	
	/**
	 * A row is returned only for an object that is both an org.apache.http
	 * PoolingHttpClientConnectionManager and a TransformAccess. Anything else in the pool list,
	 * such as a client5 manager, yields null and is skipped by the callers.
	 */
	private MonitorDataRow buildRow(Object obj){
		if (obj instanceof PoolingHttpClientConnectionManager && obj instanceof TransformAccess) {
			MonitorDataRow row = new MonitorDataRow();
			Object poolId = ((TransformAccess) obj).getLopsAttribute();
			// A manager whose attribute is still null has no pool id. It is left out of the
			// results rather than reported with a "null" id.
			if(poolId == null) {
				return null;
			}
			PoolStats poolStats = ((PoolingHttpClientConnectionManager)obj).getTotalStats();
			// The id is stored as a String so that the lookup in getStatus can compare it with
			// equals. For example, an attribute of 7 becomes "7" and matches the key "7".
			row.put("poolId", String.valueOf(poolId));
			row.put("leased", poolStats.getLeased());
			row.put("pending", poolStats.getPending());			
			row.put("available", poolStats.getAvailable());
			row.put("max", poolStats.getMax());
			
			return row;
		}
		return null;
			
	}

	@Override
	public MonitorDataRow getStatus(Map<String, String> primaryKeyMap) {
	    // Without a poolId key the lookup has nothing to match, so null is returned before the
	    // pool list is scanned.
	    String key = primaryKeyMap.get("poolId");
		if(key == null){
			return null;
		}		
		// The manager list is shared. Each call rebuilds every row from live statistics, so the
		// result is never cached between calls.
		CopyOnWriteArrayList<Object> poolList = PoolObjectHolder.getPoolList();
		for(Object o : poolList){
			MonitorDataRow row = buildRow(o);
			if(row != null && key.equals(row.get("poolId"))){
				return row;
			}
		}
		
		return null;
	}

	@Override
	public List<MonitorDataRow> getAllStatus() {
		List<MonitorDataRow> result = new ArrayList<MonitorDataRow>();		
		CopyOnWriteArrayList<Object> poolList = PoolObjectHolder.getPoolList();
		for(Object o : poolList){
			MonitorDataRow row = buildRow(o);
			if(row != null){
				result.add(row);
			}
		}
		return result;
	}

}
