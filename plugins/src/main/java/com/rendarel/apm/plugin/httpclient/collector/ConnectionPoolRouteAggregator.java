/*
 * Breaks connection counts down per route for each tracked org.apache.http pooling manager, with
 * one row per route. Rows are keyed by poolId and the route's toString text. harvest, getAllStatus
 * and getStatus all rebuild the rows from the shared PoolObjectHolder list each time they are
 * called.
 */
package com.rendarel.apm.plugin.httpclient.collector;

import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.collector.api.AbstractAggregator;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.PoolObjectHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class ConnectionPoolRouteAggregator extends AbstractAggregator{
	@Override
	public List<MonitorDataRow> harvest() {
		// The rows from every manager are flattened into one list. A manager with no routes, or
		// with no pool id, contributes nothing.
		List<MonitorDataRow> result = new ArrayList<MonitorDataRow>();		
		CopyOnWriteArrayList<Object> poolList = PoolObjectHolder.getPoolList();
		for(Object o : poolList){
			List<MonitorDataRow> rows = buildRows(o);			
			result.addAll(rows);
		}
		
		return result;
	}

	@Override
	public void clear() {
	}
	
	/**
	 * Returns an empty list, never null, for objects that are not instrumented org.apache.http
	 * pooling managers. This lets callers pass the result straight to addAll.
	 */
	private List<MonitorDataRow> buildRows(Object obj){		
		List<MonitorDataRow> list = new ArrayList<MonitorDataRow>();
		if (obj instanceof PoolingHttpClientConnectionManager && obj instanceof TransformAccess) {
			Object poolId = ((TransformAccess) obj).getLopsAttribute();
			// A manager with no id is skipped entirely. None of its routes are reported.
			if(poolId == null) {
				return list;
			}			
			PoolingHttpClientConnectionManager pm = (PoolingHttpClientConnectionManager)obj;
			// getRoutes lists the routes currently known to the manager. A new row object is
			// created for each route inside the loop.
			Set<HttpRoute> httpRoutes = pm.getRoutes();
			Iterator<HttpRoute> iterator = httpRoutes.iterator();
			while(iterator.hasNext()){
				MonitorDataRow row = new MonitorDataRow();
				HttpRoute httpRoute = iterator.next();
				row.put("poolId", String.valueOf(poolId));
				// The route is keyed by its toString text. A getStatus lookup must supply exactly
				// that text.
				row.put("route", httpRoute.toString());
				// getStats is called once for each of the four counts. Each call asks the manager
				// again rather than reusing a single result.
				row.put("leased", pm.getStats(httpRoute).getLeased());
				row.put("pending", pm.getStats(httpRoute).getPending());
				row.put("available", pm.getStats(httpRoute).getAvailable());
				row.put("max", pm.getStats(httpRoute).getMax());
				list.add(row);
			}			
		}
		return list;
			
	}

	@Override
	public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> rows) {
		return null;
	}

	@Override
	public String getName() {		
		return "connectionPoolRoute";
	}

	@Override
	public MonitorDataRow getStatus(Map<String, String> primaryKeyMap) {
		// Both poolId and route are needed to identify one row. If either is missing, null is
		// returned.
		String poolId = primaryKeyMap.get("poolId");
		String route = primaryKeyMap.get("route");
		if(poolId == null || route == null){
			return null;
		}		
		CopyOnWriteArrayList<Object> poolList = PoolObjectHolder.getPoolList();
		for(Object o : poolList){
			List<MonitorDataRow> rows = buildRows(o);
			for(MonitorDataRow row : rows){
				// A row matches only when both its poolId and its route text are equal to the
				// keys. The first matching row across all managers is returned.
				if(poolId.equals(row.get("poolId"))
						&&
						route.equals(row.get("route"))){
					return row;
				}
			}
		}
		
		return null;
	}

	@Override
	public List<MonitorDataRow> getAllStatus() {
		// Builds the same flattened list as harvest, from the current state of every tracked
		// manager.
		List<MonitorDataRow> result = new ArrayList<MonitorDataRow>();		
		CopyOnWriteArrayList<Object> poolList = PoolObjectHolder.getPoolList();
		for(Object o : poolList){
			List<MonitorDataRow> rows = buildRows(o);			
			result.addAll(rows);
		}
		return result;
	}

	@Override
	public void parseParameters(Map<String, String> parameters) {
	}

}
