/*
 * Keeps client request statistics in CoapStats keyed by URI, request type and method, and at
 * harvest sums the confirmable ones into rows per environment. onStart opens a measurement and
 * returns a map holding the start time and the stats object. The caller passes those back to
 * conRequestOnResponseClose for CON requests or to nonRequestSent for NON ones, and onError adds
 * errors. onStart, conRequestOnResponseClose, nonRequestSent and onError each return at once when
 * isEnable is false.
 */
package com.rendarel.apm.plugin.coapcalifornium.client.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;
import com.rendarel.apm.plugin.coapcalifornium.CoapContext;
import com.rendarel.apm.plugin.coapcalifornium.CollectorNames;
import com.rendarel.apm.plugin.coapcalifornium.stats.CoapStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoapClientAggregator extends MultiPrimaryKeyAggregator<CoapStats> {
	private static final String URL         	= "url";
	private static final String REQUEST_TYPE    = "requestType";
	private static final String ENV_ID         = "envId";
	private static final String METHOD         	= "method";
	

	@Override
	public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
		// A null or empty harvest gives null rather than an empty map.
		if(collected == null || collected.isEmpty()) {
			return null;
		}
		
		Map<String, List<MonitorDataRow>> result = new HashMap<String, List<MonitorDataRow>>();
		
		List<MonitorDataRow> clusterRows = new ArrayList<MonitorDataRow>();
		// conMap finds the cluster row for each envId, and clusterRows keeps those rows in
		// first-seen order for output.
		Map<String, MonitorDataRow> conMap = new HashMap<String, MonitorDataRow>();
		
		
		for(MonitorDataRow detailRow : collected) {
			
			
			String requestType = (String) detailRow.get(REQUEST_TYPE);
			String envId =(String) detailRow.get(ENV_ID);
			// All rows without an envId are pooled under "unknown".
			if(envId == null) {
				envId = "unknown";
			}
			
			MonitorDataRow row;
			// Only CON rows are summed. For example, two CON rows for env "e1" with invokeCount 3
			// and 5 give one row with clusterId "e1" and invokeCount 8.
			if("CON".equals(requestType)) {
				row = conMap.get(envId);
				if (row == null) {
					row = new MonitorDataRow();
					row.put("clusterId", envId);
					conMap.put(envId, row);
					clusterRows.add(row);
				}
				
				setNewCount(row, detailRow, "invokeCount");
				setNewCount(row, detailRow, "totalTime");
				setNewCount(row, detailRow, "errorCount");
			}
		}
		
		// The key is set even when no CON row was found, giving an empty list.
		result.put(CollectorNames.CLIENT_CLUSTER_CON, clusterRows);

		return result;
	}
	
	private void setNewCount(MonitorDataRow row, MonitorDataRow detailRow,
			String key) {
		// Counts must be Long values, and a missing value counts as 0. A value of another type
		// throws ClassCastException.
		Long oldCount = (Long) row.get(key);
		Long addCount = (Long) detailRow.get(key);
		
		if (oldCount == null) {
			oldCount = 0L;
		}
		
		if (addCount == null) {
			addCount = 0L;
		}
		row.put(key, oldCount + addCount);
	}

	public Map<String, Object> onStart(String requestUri, String requestType,String methodType) {
		if (!isEnable) {
			return null;
		}
		Map<String, Object> collectorContext = new HashMap<String, Object>();
		// The key order must match primaryKey(): URI, request type, method.
		CoapStats stats = getValue(new String[]{requestUri,requestType,methodType});

		if (stats != null) {
			// Marks the stats as confirmable; nothing here sets it back to false.
			if ("CON".equals(requestType)){
				stats.setConType(true);
			}
			long startTime = stats.onStart();
			collectorContext.put(CoapContext.START_TIME, startTime);
			collectorContext.put(CoapContext.STATS_BASE, stats);
			return collectorContext;
		}else
		    return null;
	}
	
	public void conRequestOnResponseClose(boolean isSuccess, CoapStats stats, Long startTime, String envId, String traceId) {
		if (!isEnable) {
			return;
		}
		
		if(stats != null && startTime != null) {
			// Elapsed time is the current System.nanoTime() minus the start value; for example, a
			// start of 1000 and a current reading of 6000 give 5000.
			Long timeUsed = System.nanoTime() - startTime;

			// When onFinally returns true, this traceId is recorded as the slow trace.
			if(stats.onFinally(timeUsed)) {
			    stats.setSlowTraceId(traceId);
			}
			// The first non-null envId is kept; later ones do not replace it.
			if(stats.getEnvId()==null){
				if(envId!=null){
				  stats.setEnvId(envId);
				}
			}
			// Reports the transaction as failed when isSuccess is false, passing the agent's own
			// envId and then the given envId.
			TransactionCollector.collect(timeUsed, !isSuccess, String.valueOf(IdentityConfigManager
                    .getEnvId()), envId, TransactionCollector.getTxName(),
                    CollectorNames.COAP_CALIFORNIUM_CLIENT);
		}
	}

	public void nonRequestSent(CoapStats stats, Long startTime) {
		if (!isEnable) {
			return;
		}
		
		// The non-short-circuit & evaluates both checks, and the leading true does not change the
		// result.
		boolean notNull = true & stats != null & startTime != null;
		
		if(notNull) {
			Long timeUsed = System.nanoTime() - startTime;
			// NON requests record only the duration: no slow-trace id and no transaction report.
			stats.onFinally(timeUsed);
		}
	}
	
	public void onError(CoapStats stats, String traceId) {
		if (!isEnable) {
			return;
		}
		
		if(stats != null) {
			stats.incrementErrorCount();
			stats.setErrorTraceId(traceId);
		}
	}

	public String getName() {
		
		return CollectorNames.CLIENT_DETAIL;
	}

	@Override
	protected Class<CoapStats> getValueType() {
		
		return CoapStats.class;
	}

	@Override
	protected int primaryKeyLength() {
		// Must equal the size of primaryKey() and of the key array onStart builds.
		return 3;
	}
	
	
	@Override
	protected List<String> primaryKey() {
		return Arrays.asList(new String[] { URL,REQUEST_TYPE,METHOD});
	}


}
