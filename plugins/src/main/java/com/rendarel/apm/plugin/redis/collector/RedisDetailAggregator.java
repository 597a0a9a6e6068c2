/*
 * Keeps Redis call statistics per action and host pair and turns them into monitoring rows.
 * Actions and hosts are registered in two shared IntegerMap tables, and stats are looked up in the
 * store by a PrimaryKey built from the two strings. harvest, getAllStatus and updateStatsConfig
 * each walk every action and host pair in those tables. Synchronous calls carry the stats object,
 * start time, error flag and host in thread locals from onStart through onFinally, while the async
 * variants look the stats up again from the key they are given. afterHarvest rolls the harvested
 * rows up per host, per action and into one total.
 */
package com.rendarel.apm.plugin.redis.collector;

import com.rendarel.apm.bootstrap.collector.api.AbstractAggregator;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.PrimaryKey;
import com.rendarel.apm.bootstrap.config.ConfigManager;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.exception.ApmRuntimeException;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;
import com.rendarel.apm.bootstrap.utils.IntegerMap;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RedisDetailAggregator extends AbstractAggregator {
	private static final String MODEL_NAME_DETAIL = "detail";

    /**
     * Capacities of the host and action tables; the stats store is sized with the same two
     * numbers.
     */
    private static final int MAX_HOST_COUNT = 100;
    private static final int MAX_ACTION_COUNT = 200;
    
    private static final String REDIS_AGGREGATE_KEY_HOST = "host";
    private static final String REDIS_AGGREGATE_KEY_ACTION = "action";
    private static final String REDIS_AGGREGATE_KEY_TOTAL = "total";

    /**
     * Static, so a change affects every instance; ParameterParser changes it only when its key is
     * present.
     */
    private static boolean isRedisDistinguishPort= true;
    
    private boolean parseRedis = false;
    /**
     * Body length defaults to MAX_HOST_COUNT until parameters or ConfigManager supply one.
     */
    private int parseRedisLength = MAX_HOST_COUNT;
    
    /**
     * Index tables shared by all instances; the loops below run over ids 0 to size()-1 and skip
     * any id for which getResource gives null.
     */
    public static final IntegerMap REDIS_ACTION_MAP = new IntegerMap(MAX_ACTION_COUNT);
    public static final IntegerMap REDIS_CONNECTION_ID_MAP = new IntegerMap(MAX_HOST_COUNT);
    
    private final RedisStatsStore redisStatsStore = new RedisStatsStore(MAX_ACTION_COUNT, MAX_HOST_COUNT);
    private final ParameterParser parameterParser = new ParameterParser();
    
    /**
     * Per-thread state of the call in progress, set by onStart and removed by onFinally; a
     * non-null statsLocal means a call is already open on this thread.
     */
    private ThreadLocal<RedisStats> statsLocal = new ThreadLocal<RedisStats>();
    private ThreadLocal<Long> timeLocal = new ThreadLocal<Long>();
    private ThreadLocal<Boolean> errorLocal = new ThreadLocal<Boolean>();
    private ThreadLocal<String> hostLocal = new ThreadLocal<String>();
    
    public void parseParameters(Map<String, String> parameters) {
    	this.parameterParser.parse(parameters);
    }
   
    @Override
    public List<MonitorDataRow> harvest() {
        List<MonitorDataRow> result = new ArrayList<MonitorDataRow>();
        RedisStats st;
        // Sizes are read once, so entries added while the loop runs are picked up by the next
        // harvest.
        int maxActionId = REDIS_ACTION_MAP.size();
        int maxHostId = REDIS_CONNECTION_ID_MAP.size();
        for (int i = 0; i < maxActionId; i++) {
            for (int j = 0; j < maxHostId; j++) {
                // Example: 3 actions and 2 hosts give 6 lookups, and any pair with no stats in the
                // store or a null harvest row is skipped.
                String action = REDIS_ACTION_MAP.getResource(i);
                if (action == null)
                    continue;
                String host = REDIS_CONNECTION_ID_MAP.getResource(j);
                if (host == null)
                    continue;
                st = redisStatsStore.get(new PrimaryKey(action, host));
                if (st != null){
	                MonitorDataRow m = st.harvest();
					if (m != null) {
						// Action and host are written into each row so afterHarvest can group by
						// them.
						m.put(REDIS_AGGREGATE_KEY_ACTION, action);
						m.put(REDIS_AGGREGATE_KEY_HOST, host);
						result.add(m);
					}
                }
            }
        }
        return result;
    }

    @Override
    public MonitorDataRow getStatus(Map<String, String> primaryKeyMap){
        MonitorDataRow result = null;
        
		String action = primaryKeyMap.get(REDIS_AGGREGATE_KEY_ACTION);
		// Both keys are required and a missing one throws ApmRuntimeException; a null result is
		// kept for a pair that has no stats.
		if (action == null) {
			throw new ApmRuntimeException("get status by primary key,but action is null");
		}
        String host = primaryKeyMap.get(REDIS_AGGREGATE_KEY_HOST);
		if (host == null) {
			throw new ApmRuntimeException("get status by primary key,but host is null");
		}
		RedisStats redisStats = redisStatsStore.get(new PrimaryKey(action, host));
        if (null != redisStats) {
        	result = redisStats.getStatus();
			result.put(REDIS_AGGREGATE_KEY_ACTION, action);
			result.put(REDIS_AGGREGATE_KEY_HOST, host);
        }

        return result;
    }
   
	@Override
	public List<MonitorDataRow> getAllStatus() {
		List<MonitorDataRow> statusList = new ArrayList<MonitorDataRow>();
		int maxHostId = REDIS_CONNECTION_ID_MAP.size();
		int maxActionId = REDIS_ACTION_MAP.size();
		for (int i = 0; i < maxActionId; i++) {
			for (int j = 0; j < maxHostId; j++) {
				String redisAction = REDIS_ACTION_MAP.getResource(i);
                if (redisAction == null)
                    continue;
                String host = REDIS_CONNECTION_ID_MAP.getResource(j);
                if (host == null)
                    continue;
				RedisStats st = redisStatsStore.get(new PrimaryKey(redisAction, host));
				if (st != null){
					MonitorDataRow m = st.getStatus();
					if (m != null) {
						m.put(REDIS_AGGREGATE_KEY_ACTION, redisAction);
						m.put(REDIS_AGGREGATE_KEY_HOST, host);
						statusList.add(m);
					}
				}
			}
		}
		return statusList;
	}

    public long onStart(String action, String host){
        if(isEnable){
            // If a call is already open on this thread, the nested one returns 0 and only the
            // outer call is measured.
            if(statsLocal.get()==null){
                // When the store gives null for the pair, 0 is returned and the thread locals stay
                // empty, so the matching onThrowable and onFinally do nothing.
                RedisStats stats = redisStatsStore.get(new PrimaryKey(action, host));
                if(stats!=null){
                    statsLocal.set(stats);
                    // The value is both returned and stored, and onFinally subtracts it from
                    // System.nanoTime, so it is treated as a nanoTime reading.
                    long t = stats.onStart();
                    timeLocal.set(t);
                    hostLocal.set(host);
                    return t;
                }
            }
        }
        return 0;
    }
   
    public long getStartTime(){
        return timeLocal.get();
    }

    public boolean onThrowable(Throwable t, String traceId) {
        if(!isEnable){
            return false;
        }
        RedisStats stats = statsLocal.get();
        Long start = timeLocal.get();
        if(stats!=null&&start!=null){
            // Marks the call as failed so onFinally reports it to TransactionCollector as an
            // error; without an open call on this thread nothing is recorded.
            errorLocal.set(true);
            stats.onThrowable(t);
            stats.setErrorTraceId(traceId);
            return true;
        }
        return false;
    }
   
    public void onFinally(boolean isBlob, long bits, String traceId) {
        if(!isEnable){
            return;
        }
        RedisStats stats = statsLocal.get();
        Long start = timeLocal.get();
        Boolean error = errorLocal.get();
        if(error==null){
            error = false;
        }
        // The locals are removed before anything is recorded, so the thread is left without call
        // state even if stats.onFinally or collect throws.
        statsLocal.remove();
        timeLocal.remove();
        errorLocal.remove();
        hostLocal.remove();
        if(stats!=null&&start!=null){
            stats.onFinally(start.longValue(), isBlob, bits, traceId);
            // Elapsed time is the current nanoTime minus the stored start, reported as a redis
            // call under the current transaction name.
            TransactionCollector.collect(System.nanoTime()-start, error, String.valueOf(IdentityConfigManager.getEnvId()), "redis",
                    TransactionCollector.getTxName(), "Redis");
        }
    }
    
    /**
     * Same sequence as the other overload, with hit and isRead also handed to RedisStats.
     */
    public void onFinally(boolean isBlob, boolean hit, long bits, String traceId, Boolean isRead) {
        if(!isEnable){
            return;
        }
        RedisStats stats = statsLocal.get();
        Long start = timeLocal.get();
        Boolean error = errorLocal.get();
        if(error==null){
            error = false;
        }
        statsLocal.remove();
        timeLocal.remove();
        errorLocal.remove();
        hostLocal.remove();
        if(stats!=null&&start!=null){
            stats.onFinally(start.longValue(), isBlob, hit, bits, traceId, isRead);
            TransactionCollector.collect(System.nanoTime()-start, error, String.valueOf(IdentityConfigManager.getEnvId()), "redis",
                    TransactionCollector.getTxName(), "Redis");
        }
    }

    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
        // Null or empty input yields null rather than empty groups.
        if (collected == null || collected.isEmpty())
            return null;

        int maxActionId = REDIS_ACTION_MAP.size();
        int maxHostId = REDIS_CONNECTION_ID_MAP.size();

        MonitorDataRow totalDataRow = new MonitorDataRow();
        Map<String, MonitorDataRow> hostMap = new HashMap<String, MonitorDataRow>(maxHostId);
        Map<String, MonitorDataRow> actionMap = new HashMap<String, MonitorDataRow>(maxActionId);
        for (MonitorDataRow row : collected) {
            // Each row is merged three times: into its host group, into its action group and into
            // the overall total; a row missing a key still counts toward the total.
            String host = (String) row.get(REDIS_AGGREGATE_KEY_HOST);
            if (host != null) {
                MonitorDataRow v = hostMap.get(host);
                if (v == null) {
                    v = new MonitorDataRow();
                    v.put(REDIS_AGGREGATE_KEY_HOST, host);
                    hostMap.put(host, v);
                }
                RedisStats.merge(row, v);
            }

            String action = (String) row.get(REDIS_AGGREGATE_KEY_ACTION);
            if (action != null) {
                MonitorDataRow v = actionMap.get(action);
                if (v == null) {
                    v = new MonitorDataRow();
                    v.put(REDIS_AGGREGATE_KEY_ACTION, action);
                    actionMap.put(action, v);
                }
                RedisStats.merge(row, v);
            }

            RedisStats.merge(row, totalDataRow);
        }

        // Example: rows for (get,h1), (set,h1) and (get,h2) give two host rows, two action rows
        // and one total row merging all three.
        Map<String, List<MonitorDataRow>> result = new HashMap<String, List<MonitorDataRow>>();
        result.put(REDIS_AGGREGATE_KEY_HOST, new ArrayList<MonitorDataRow>(hostMap.values()));
        result.put(REDIS_AGGREGATE_KEY_ACTION, new ArrayList<MonitorDataRow>(actionMap.values()));
        List<MonitorDataRow> totalRows = new ArrayList<MonitorDataRow>();
        totalRows.add(totalDataRow);
        result.put(REDIS_AGGREGATE_KEY_TOTAL, totalRows);
        return result;
    }
   
    @Override
    public void clear() {
        // Resets the full flags together with the store; the static IntegerMap tables keep their
        // registered ids.
        this.setFull(false); 
        this.setFullOutputted(false);
        this.redisStatsStore.clear();
    }
   
    @Override
    public String getName() {
        return MODEL_NAME_DETAIL;
    }

	public static boolean isRedisDistinguishPort() {
		return isRedisDistinguishPort;
	}
	
	public static void setRedisDistinguishPort(boolean isRedisDistinguishPort) {
		RedisDetailAggregator.isRedisDistinguishPort = isRedisDistinguishPort;
	}

    /**
     * Async error path: it uses no thread locals, fetches the stats directly by key and sets no
     * error flag for TransactionCollector.
     */
    public boolean onThrowableAsync(String action, String host, Throwable t, String traceId) {
        if(!isEnable){
            return false;
        }
        final RedisStats stats = redisStatsStore.get(new PrimaryKey(action, host));
        if(stats!=null){
            stats.onThrowable(t);
            stats.setErrorTraceId(traceId);
            return true;
        }
        return false;
    }

    public void onFinallyAsync(String action, String connectionId, long startTime, boolean isBlob, long bits, String traceId) {
        if(!isEnable()){
            return;
        }
        PrimaryKey pk = new PrimaryKey(action, connectionId);
        RedisStats redisStats = redisStatsStore.get(pk);
        // A start time of 0 or less, such as the 0 that onStart returns when it tracks nothing,
        // makes this a no-op; this path reports no transaction.
        if(redisStats != null && startTime > 0){
            redisStats.onFinally(startTime, isBlob, bits, traceId);
        }
    }

    public void onFinallyAsync(String action, String connectionId, long startTime, boolean isBlob, boolean hit, long bits, String traceId, Boolean isRead) {
        if(!isEnable()){
            return;
        }
        PrimaryKey pk = new PrimaryKey(action, connectionId);
        RedisStats redisStats = redisStatsStore.get(pk);
        if(redisStats != null && startTime > 0){
            redisStats.onFinally(startTime, isBlob, hit, bits, traceId, isRead);
        }
    }

    public boolean isParseRedis() {
        return parseRedis;
    }
    
    public int getParseRedisLength() {
        return parseRedisLength;
    }

	/**
	 * Inner class so it can write the enclosing instance's parseRedis and parseRedisLength fields.
	 */
	class ParameterParser{
		static final String MODEL_NAME_PARSE_BODY = "parseRedisBody";
		static final String MODEL_NAME_PARSE_BODY_LENGTH = "parseRedisBodyLength";
		static final String MODEL_NAME_DISTINGUISH_PORT = "isRedisDistinguishPort";
		
		void parse(Map<String, String> parameters){
			// A null or empty map leaves every setting unchanged, including the range settings of
			// existing stats.
			if (null == parameters || parameters.isEmpty())
				return;
			// 解析包体
			boolean parseRedisBody = ConfigManager.isParseRedisBody();
			// Each parse starts from the ConfigManager default, so an absent or blank key resets
			// parseRedis to that default rather than keeping its previous value.
			String parseRedisBodyStr = parameters.get(MODEL_NAME_PARSE_BODY);
			if (!StringUtils.isBlank(parseRedisBodyStr)) {
				// Boolean.parseBoolean gives true only for the text true, ignoring case; any other
				// text gives false.
				parseRedisBody = Boolean.parseBoolean(parseRedisBodyStr);
			}
			parseRedis = parseRedisBody;
			// body 的长度
			int parseRedisBodyLength = ConfigManager.getParseRedisLength();
			String parseRedisBodyLengthStr = parameters.get(MODEL_NAME_PARSE_BODY_LENGTH);
			if (!StringUtils.isBlank(parseRedisBodyLengthStr)) {
				// Integer.parseInt throws NumberFormatException on non-numeric text; by then
				// parseRedis is already updated, but the length, port flag and stats ranges are
				// not.
				parseRedisBodyLength = Integer.parseInt(parseRedisBodyLengthStr);
			}
			parseRedisLength = parseRedisBodyLength;

			String isRedisDistinguishPortStr = parameters.get(MODEL_NAME_DISTINGUISH_PORT);
			// Unlike the two settings above, the port flag keeps its previous value when the key
			// is absent.
			if (!StringUtils.isBlank(isRedisDistinguishPortStr)) {
				setRedisDistinguishPort(Boolean.parseBoolean(isRedisDistinguishPortStr));
			}
			// Existing stats objects get the same map through parseRange, so their settings follow
			// the new configuration; stats created later are not touched here.
			updateStatsConfig(parameters);
		}
		
		private void updateStatsConfig(Map<String, String> parameters) {
			int redismaxActionId = REDIS_ACTION_MAP.size();
			int maxHostId = REDIS_CONNECTION_ID_MAP.size();
			for (int i = 0; i < redismaxActionId; i++) {
				for (int j = 0; j < maxHostId; j++) {
					String redisaction = REDIS_ACTION_MAP.getResource(i);
					if (redisaction == null)
						continue;
					String host = REDIS_CONNECTION_ID_MAP.getResource(j);
					if (host == null)
						continue;
					RedisStats st = redisStatsStore.get(new PrimaryKey(redisaction, host));
					if(st!=null)
						st.parseRange(parameters);
				}
			}
					
		}

	}

}
