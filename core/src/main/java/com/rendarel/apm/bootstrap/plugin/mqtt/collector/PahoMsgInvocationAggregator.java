/*
 * Times MQTT message handling per (uri, message type) key and reports each finished call to
 * TransactionCollector as a flow between the broker address and this environment. Calls follow one
 * of two protocols. In the first, onStart, an optional onError and then onFinally run on one
 * thread and share state through four ThreadLocals. In the second, onStartAsync returns a map that
 * the caller carries to onErrorAsync and onFinallyAsync. All six of these methods return at once
 * while the inherited isEnable flag is false. At harvest, per-key rows are merged by the uri text
 * before '@' into rows reported under URI_MESSAGE.
 */
package com.rendarel.apm.bootstrap.plugin.mqtt.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.plugin.mqtt.CollectorNames;
import com.rendarel.apm.bootstrap.plugin.mqtt.MqttContext;
import com.rendarel.apm.bootstrap.plugin.mqtt.stats.MqttMsgInvocationStats;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 埋点统计
 *
 */
public class PahoMsgInvocationAggregator extends MultiPrimaryKeyAggregator<MqttMsgInvocationStats> {
	
	private static final String URI = "uri";
	private static final String MESSAGE_TYPE = "msgType";
	
    /**
     * Per-thread state for the synchronous path: onStart sets it, onError and onFinally read it,
     * and onFinally clears it at the end.
     */
    private final ThreadLocal<Long> startTimeLocal = new ThreadLocal<Long>();

    private final ThreadLocal<MqttMsgInvocationStats> statsLocal = new ThreadLocal<MqttMsgInvocationStats>();
    
    private final ThreadLocal<Boolean> errorLocal=new ThreadLocal<Boolean>();
    
    private final ThreadLocal<String> hostLocal=new ThreadLocal<String>();
    
    @Override
    public void parseParameters(Map<String, String> parameters) {		
    }
	
	/**
	 * The caller must call onFinally on this same thread, because the stats, start time and uri
	 * are kept only in this thread's locals.
	 */
	public void onStart(String uri, String msgType) {
		if(!isEnable) {
			return;
		}
    	MqttMsgInvocationStats stats = getValue(uri, msgType);
        long startTime = stats.onStart();

        statsLocal.set(stats);
        startTimeLocal.set(startTime);
        hostLocal.set(uri);
	}

    /**
     * Does nothing unless onStart ran on this thread; the flag it sets makes onFinally report the
     * transaction as failed.
     */
    public void onError(String errorTraceId) {
		if(!isEnable) {
			return;
		}
        MqttMsgInvocationStats stats = statsLocal.get();
        if (stats != null) {
            stats.onError(errorTraceId);
            errorLocal.set(Boolean.TRUE);
        }
    }
    
    /**
     * 
     * @param traceId
     * @param collectorName
     * @param flowIn 是否流入
     */
    public void onFinally(String traceId, String collectorName, boolean flowIn) {
		if(!isEnable) {
			return;
		}
        // If onStart set no state on this thread, nothing is recorded, but the locals below are
        // still cleared.
        MqttMsgInvocationStats stats = statsLocal.get();
        Long startTime = startTimeLocal.get();
        if (stats != null && startTime != null) {
            long timeUsed = System.nanoTime() - startTime;
            // The stats decide from the elapsed nanoseconds whether to keep this call's trace id;
            // a true result records it.
            if (stats.onFinally(timeUsed)) {
                stats.setSlowTraceId(traceId);
            }

            Boolean error = errorLocal.get();
            if (error == null) {
                error = Boolean.FALSE;
            }
            String host=hostLocal.get();

            String fromAddr;
            String toAddr;
            // When flowIn is true the message came from the broker, so from is the uri before '@'
            // and to is this environment id; when false, the two are reversed.
            if (flowIn) {
            	fromAddr = getUriFromUriTopic(host);
                toAddr = String.valueOf(IdentityConfigManager.getEnvId());
            } else {
            	fromAddr = String.valueOf(IdentityConfigManager.getEnvId());
            	toAddr = getUriFromUriTopic(host);
            }
            TransactionCollector.collect(
            		timeUsed, 
            		error, 
            		fromAddr, 
            		toAddr, 
                    TransactionCollector.getTxName(), 
                    collectorName);
        }
        // Cleared even when nothing was recorded, so a pooled thread does not carry one call's
        // state into the next.
        statsLocal.remove();
        startTimeLocal.remove();
        errorLocal.remove();
        hostLocal.remove();
    }


    /**
     * Returns null while disabled. Otherwise the map is the only state of the async path and must
     * be passed to onErrorAsync and onFinallyAsync, which lets them run on another thread. The
     * transaction name is captured here, on the starting thread.
     */
    public Map<String, Object> onStartAsync(String uri, String msgType) {
		if(!isEnable) {
			return null;
		}
        Map<String, Object> res = new HashMap<String, Object>();
    	MqttMsgInvocationStats stats = getValue(uri, msgType);
    	if(stats != null) {
            long startTime = stats.onStart();

            res.put(MqttContext.STATS, stats);
            res.put(MqttContext.START_TIME, startTime);
            res.put(MqttContext.HOST, uri);
            res.put(MqttContext.TX_NAME, TransactionCollector.getTxName());
            return res;
    	} 
		return null;
	}
    
    
    /**
     * The trace id comes from a SpanEvent that the caller stores under SPAN_EVENT. Without that
     * SpanEvent, stats.onError is skipped, but the ERROR flag is still set for the transaction. A
     * null map throws NullPointerException.
     */
    public void onErrorAsync(Map<String, Object> map) {
		if(!isEnable) {
			return;
		}
    	
        MqttMsgInvocationStats stats = (MqttMsgInvocationStats) map.get(MqttContext.STATS);
        SpanEvent spanEvent = (SpanEvent) map.get(MqttContext.SPAN_EVENT);
        if (stats != null && spanEvent != null) {
            stats.onError(spanEvent.getTraceId());
        }

        map.put(MqttContext.ERROR, Boolean.TRUE);
    }
    
    /**
     * Unlike onFinally, this clears nothing, since its state lives in the map. A slow trace id is
     * kept only if a SpanEvent is present.
     */
    public void onFinallyAsync(Map<String, Object> map, String collectorName, boolean flowIn) {
		if(!isEnable) {
			return;
		}
    	
        MqttMsgInvocationStats stats = (MqttMsgInvocationStats) map.get(MqttContext.STATS);
        Long startTime = (Long) map.get(MqttContext.START_TIME);
        SpanEvent spanEvent =  (SpanEvent) map.get(MqttContext.SPAN_EVENT);
        if (stats != null && startTime != null) {
            Long timeUsed = System.nanoTime() - startTime;
            if (stats.onFinally(timeUsed) && spanEvent != null) {
                stats.setSlowTraceId(spanEvent.getTraceId());
            }

            Boolean error = (Boolean) map.get(MqttContext.ERROR);
            if (error == null) {
                error = Boolean.FALSE;
            }
            String host = (String) map.get(MqttContext.HOST);

            // Read back as the list that TransactionCollector.getTxName() returned at start time.
            List<String> txName = (List<String>) map.get(MqttContext.TX_NAME);

            String fromAddr;
            String toAddr;
            if (flowIn) {
            	fromAddr = getUriFromUriTopic(host);
                toAddr = String.valueOf(IdentityConfigManager.getEnvId());
            } else {
            	fromAddr = String.valueOf(IdentityConfigManager.getEnvId());
            	toAddr = getUriFromUriTopic(host);
            }
            TransactionCollector.collect(
            		timeUsed, 
            		error.booleanValue(), 
            		fromAddr, 
            		toAddr, 
                    txName, 
                    collectorName);
        }
    }
    

	@Override
	public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
		Map<String, List<MonitorDataRow>> res = new HashMap<String, List<MonitorDataRow>>();
        List<MonitorDataRow> uriRowList = new ArrayList<MonitorDataRow>();
        Map<String, MonitorDataRow> uriMap = new HashMap<String, MonitorDataRow>();

        if (collected == null || collected.isEmpty()) {
            res.put(CollectorNames.URI_MESSAGE, uriRowList);
            return res;
        }

        for(MonitorDataRow row : collected) {
        	String uri = getUriFromUriTopic((String) row.get(URI));
        	
        	MonitorDataRow uriRow = uriMap.get(uri);
        	if (uriRow == null) {
        		uriRow = new MonitorDataRow();
        		uriRow.put(URI, uri);
        		
        		uriMap.put(uri, uriRow);
        		uriRowList.add(uriRow);
            }
        	addNewCount(uriRow, row, "invokeCount");
        	addNewCount(uriRow, row, "totalTime");
        	addNewCount(uriRow, row, "errorCount");
        }
        res.put(CollectorNames.URI_MESSAGE, uriRowList);
		return res;
	}

    /**
     * Adds one column of rowToAdd into row, treating a missing value on either side as 0.
     */
    private void addNewCount(MonitorDataRow row, MonitorDataRow rowToAdd, String key) {
        Long oldCount = (Long) row.get(key);
        Long addCount = (Long) rowToAdd.get(key);
        if (oldCount == null) {
            oldCount = 0L;
        }
        if (addCount == null) {
            addCount = 0L;
        }
        row.put(key, Long.valueOf(oldCount.longValue() + addCount.longValue()));
    }
    
    /**
     * Returns the text before the first '@'. A string without '@' makes indexOf return -1 and
     * substring throw StringIndexOutOfBoundsException, so every uri given to the start methods
     * must contain '@'.
     */
    private String getUriFromUriTopic(String s) {
        return s.substring(0, s.indexOf('@'));
    }
	
	@Override
	protected Class<MqttMsgInvocationStats> getValueType() {
		return MqttMsgInvocationStats.class;
	}

	@Override
	protected int primaryKeyLength() {
		return 2;
	}
	
	@Override
	protected List<String> primaryKey() {
		return Arrays.asList(URI, MESSAGE_TYPE);
	}

	@Override
	public String getName() {
		return CollectorNames.MESSAGE;
	}

}
