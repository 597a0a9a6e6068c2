/*
 * Reads Kafka consumer fetch-manager metrics from the platform MBean server, one MBean per client
 * id, and turns them into monitor rows keyed by client id and IP. harvest looks up each client's
 * sequence id and IP in KafkaHelper.CONSUMERINFO. Clients with a sequence id are merged through
 * setDataCumulated into one row per id prefix and IP, and the rest each get their own row through
 * setData. Both paths pass the two cumulative counters through saveDataSentTotal. It keeps the
 * last reading per raw client id in two maps and returns only the growth since then. afterHarvest
 * adds those per-interval deltas over all rows into a single total row.
 */
package com.rendarel.apm.bootstrap.plugin.kafka.collector.aggregator;

import com.rendarel.apm.bootstrap.collector.api.AbstractAggregator;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.bootstrap.plugin.kafka.collector.KafkaHelper;
import com.rendarel.apm.bootstrap.plugin.kafka.utils.KafkaUtils;
import com.rendarel.apm.bootstrap.plugin.kafka.utils.MbeanUtils;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class KafkaConsumerFetchAggregator extends AbstractAggregator {

    private static final Logger LOGGER = LogFactory.getLogger();
    
    /**
     * Cached platform MBean server; it is null until getServer first runs.
     */
    private MBeanServer server;
    
    // 缓存上次采集的累计值, key: clientId, value: 累计值
    private final Map<String, Double> recordsConsumedTotalMap = new HashMap<String, Double>();
    /**
     * Keyed by the raw client id, for merged and unmerged rows alike. Entries stay until
     * removeClientIdFromMaps is called with that id.
     */
    private final Map<String, Double> bytesConsumedTotalMap = new HashMap<String, Double>();

    @Override
    public String getName() {
        return "fetch";
    }
    
    /**
     * Fetches the platform MBean server on the first call and reuses it afterwards; every MBean
     * read in this class goes through here.
     */
    private MBeanServer getServer() {
        if (server == null) {
            server = ManagementFactory.getPlatformMBeanServer();
        }
        return server;
    }

    /**
     * Unmerged rows go straight into result, while merged rows collect in resultMap and are
     * appended after the loop. Without an exception, unmerged rows therefore come before merged
     * ones in the returned list.
     */
    @Override
    public List<MonitorDataRow> harvest() {
        List<MonitorDataRow> result = new ArrayList<MonitorDataRow>();
        // 基于重构后的id存放
        Map<String, MonitorDataRow> resultMap = new HashMap<String, MonitorDataRow>();
        try {
            // Without a trailing ",*" this JMX pattern only matches names whose keys are exactly
            // type and client-id. The per-topic and per-partition fetch MBeans, which carry extra
            // keys, are therefore left out.
            ObjectName objName = new ObjectName("kafka.consumer:type=consumer-fetch-manager-metrics,client-id=*");
            Set<ObjectName> nn = getServer().queryNames(objName, null);
            int count = 0;
            for (ObjectName on : nn) {
            	// At most 100 MBean names are handled per harvest, because the 101st iteration
            	// breaks out. Names skipped below for lacking an IP still use up the count, and
            	// the Set's iteration order decides which names are handled.
            	if (++count > 100) {
            		break;
            	}
            	
            	String clientId = on.getKeyProperty("client-id");
            	// The sequence id and IP come from the CONSUMERINFO registry, not from the MBean.
            	// A client not registered there has a null IP and yields no row.
            	String seqId = KafkaHelper.CONSUMERINFO.getReformatIdSeq(clientId);
            	String ips = KafkaHelper.CONSUMERINFO.getIp(clientId);
            	
            	// 如果没有ip信息跳过，ip是聚合维度
            	if (ips == null) {
            		continue;
            	}
            	
            	// 如果KafkaHelper.CONSUMERINFO有id, seqId
            	if (seqId != null) {
            		// 去掉clientId末尾的序号，生成聚合后的id
            		String reformattedIdPrefix = clientId.substring(0, clientId.lastIndexOf("-") + 1);
            		// Example: client-id consumer-3 gives the prefix consumer- (everything through
            		// the last dash), so the id is consumer-{sequenceId}|ip, and consumer-4 on the
            		// same IP lands in the same row. A client id without a dash gives an empty
            		// prefix, because lastIndexOf returns -1.
            		String reformattedId = reformattedIdPrefix + "{sequenceId}" + "|" + ips;
                	// resultMap is local to this call, so merging only spans MBeans read in the
                	// same harvest.
                	MonitorDataRow map = resultMap.get(reformattedId);
                	if (map == null) {
                		map = new MonitorDataRow();
                		map.put("id", reformattedId);
                		resultMap.put(reformattedId, map);
                	}
                	// 聚合计算
                	setDataCumulated(map, on, clientId, seqId);
            	}
            	// 如果KafkaHelper.CONSUMERINFO无seqId，不聚合，直接放入result
                else {
                	MonitorDataRow map = new MonitorDataRow();
                	// The full client id is kept here, so each client without a sequence id yields
                	// its own row.
                	map.put("id", clientId + "|" + ips);
                	setData(map, on);
                	result.add(map);
                }
            }
            // 把resultMap中所有内容放入result中
            result.addAll(resultMap.values());
            return result;
        } catch (Exception e) {
            // If building the name, querying or the loop fails, the partial result is returned.
            // Unmerged rows already added stay in it, and merged rows still held in resultMap are
            // lost.
            LOGGER.log(Level.SEVERE, "collect fetch monitor data failed", e);
        }
        return result;
    }

    /**
     * Copies the current readings straight into the row, then stores the two cumulative counters
     * as their growth since this client id's previous reading. A failure partway is logged and
     * leaves the row with only the keys set before it, and harvest still adds that row.
     */
    private void setData(MonitorDataRow row, ObjectName objName) {
        try {
            row.put("bytesConsumedRate", MbeanUtils.getIntValue(getServer(), objName, "bytes-consumed-rate"));
            row.put("fetchLatencyAvg", MbeanUtils.getIntValue(getServer(), objName, "fetch-latency-avg"));
            row.put("fetchLatencyMax", MbeanUtils.getIntValue(getServer(), objName, "fetch-latency-max"));
            row.put("fetchRate", MbeanUtils.getIntValue(getServer(), objName, "fetch-rate"));
            row.put("fetchSizeAvg", MbeanUtils.getIntValue(getServer(), objName, "fetch-size-avg"));
            row.put("fetchSizeMax", MbeanUtils.getIntValue(getServer(), objName, "fetch-size-max"));
            row.put("recordsConsumedRate", MbeanUtils.getIntValue(getServer(), objName, "records-consumed-rate"));
            row.put("recordsLagMax", MbeanUtils.getIntValue(getServer(), objName, "records-lag-max"));
            row.put("recordsPerRequestAvg", MbeanUtils.getIntValue(getServer(), objName, "records-per-request-avg"));
            
          Double currentRecordsConsumedTotal = MbeanUtils.getIntValue(getServer(), objName, "records-consumed-total");
          Double currentBytesConsumedTotal = MbeanUtils.getIntValue(getServer(), objName, "bytes-consumed-total");
          // Keyed on the bare client id, as on the merged path and in removeClientIdFromMaps.
          Double[] diffs = saveDataSentTotal(
                  objName.getKeyProperty("client-id"), currentRecordsConsumedTotal, currentBytesConsumedTotal);
          // diffs[0] is the record delta and diffs[1] the byte delta, matching saveDataSentTotal's
          // argument order; the row holds no absolute totals.
          row.put("recordConsumedTotal", diffs[0]);
          row.put("bytesConsumedTotal", diffs[1]);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "collector topic monitor data failed", e);
        }
    }
    
    /**
     * Folds one client's readings into a merged row shared by every client with the same id prefix
     * and IP. Each field is read from the row before it is overwritten. Rates are combined with
     * getSum, averages with getRoughAvg and maxima with getMax.
     */
    private void setDataCumulated(MonitorDataRow row, ObjectName objName,
    		String clientId, String seqId) {
        try {
            // 聚合维度
            KafkaUtils.appendSeqId(row, seqId);
            
            // 取出原有值
            Double cumulatedBytesConsumedRate = KafkaUtils.getRowValOrZero(row, "bytesConsumedRate");
            Double cumulatedFetchLatencyAvg = KafkaUtils.getRowValOrZero(row, "fetchLatencyAvg");
            Double cumulatedFetchLatencyMax = KafkaUtils.getRowValOrZero(row, "fetchLatencyMax");
            Double cumulatedFetchRate = KafkaUtils.getRowValOrZero(row, "fetchRate");
            Double cumulatedFetchSizeAvg = KafkaUtils.getRowValOrZero(row, "fetchSizeAvg");
            Double cumulatedFetchSizeMax = KafkaUtils.getRowValOrZero(row, "fetchSizeMax");
            Double cumulatedRecordsConsumedRate = KafkaUtils.getRowValOrZero(row, "recordsConsumedRate");
            Double cumulatedRecordsLagMax = KafkaUtils.getRowValOrZero(row, "recordsLagMax");
            Double cumulatedRecordsPerRequestAvg = KafkaUtils.getRowValOrZero(row, "recordsPerRequestAvg");

            // 聚合计算
            row.put("bytesConsumedRate", KafkaUtils.getSum(
                    cumulatedBytesConsumedRate, MbeanUtils.getIntValue(getServer(),
                    objName, "bytes-consumed-rate")));
            row.put("fetchLatencyAvg", KafkaUtils.getRoughAvg(
                    cumulatedFetchLatencyAvg, MbeanUtils.getIntValue(getServer(),
                    objName, "fetch-latency-avg")));
            row.put("fetchLatencyMax", KafkaUtils.getMax(
            		cumulatedFetchLatencyMax, MbeanUtils.getIntValue(getServer(),
            		objName, "fetch-latency-max")));
            row.put("fetchRate", KafkaUtils.getSum(
            		cumulatedFetchRate, MbeanUtils.getIntValue(getServer(),
            		objName, "fetch-rate")));
            row.put("fetchSizeAvg", KafkaUtils.getRoughAvg(
            		cumulatedFetchSizeAvg, MbeanUtils.getIntValue(getServer(),
            		objName, "fetch-size-avg")));
            row.put("fetchSizeMax", KafkaUtils.getMax(
            		cumulatedFetchSizeMax, MbeanUtils.getIntValue(getServer(),
            		objName, "fetch-size-max")));
            row.put("recordsConsumedRate", KafkaUtils.getSum(
            		cumulatedRecordsConsumedRate, MbeanUtils.getIntValue(getServer(),
            		objName, "records-consumed-rate")));
            row.put("recordsLagMax", KafkaUtils.getMax(
            		cumulatedRecordsLagMax, MbeanUtils.getIntValue(getServer(),
            		objName, "records-lag-max")));
            row.put("recordsPerRequestAvg", KafkaUtils.getRoughAvg(
            		cumulatedRecordsPerRequestAvg, MbeanUtils.getIntValue(getServer(),
            		objName, "records-per-request-avg")));
            Double currentRecordsConsumedTotal = MbeanUtils.getIntValue(getServer(), objName, "records-consumed-total");
            Double currentBytesConsumedTotal = MbeanUtils.getIntValue(getServer(), objName, "bytes-consumed-total");
            // Deltas are tracked per raw clientId, not per merged id, so each client is compared
            // against its own last reading. Each client's delta is then added on top of the sum
            // the merged row holds so far.
            Double[] diffs = saveDataSentTotal(clientId, currentRecordsConsumedTotal, currentBytesConsumedTotal);
            
            // for 'total'
            Double recordsConsumedTotal = KafkaUtils.getRowValOrZero(row, "recordConsumedTotal");
            Double bytesConsumedTotal = KafkaUtils.getRowValOrZero(row, "bytesConsumedTotal");
            
            row.put("recordConsumedTotal", recordsConsumedTotal + diffs[0]);
            row.put("bytesConsumedTotal", bytesConsumedTotal + diffs[1]);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "collector topic monitor data failed", e);
        }
    }
    
    // 保存本次累计值，返回与上次累计值的差
    private Double[] saveDataSentTotal(String clientId,
    		Double currentRecordsConsumedTotal, Double currentBytesConsumedTotal) {
        // A missing reading counts as 0.0.
        if (currentRecordsConsumedTotal == null) currentRecordsConsumedTotal = 0.0;
        if (currentBytesConsumedTotal == null)   currentBytesConsumedTotal   = 0.0;
        // A client seen for the first time gets a 0.0 baseline. Example: a first reading of 500
        // records returns 500 and stores 500, and a later reading of 650 returns 150.
        if (!recordsConsumedTotalMap.containsKey(clientId)) {
            recordsConsumedTotalMap.put(clientId, 0.0);
        }
        if (!bytesConsumedTotalMap.containsKey(clientId))   {
            bytesConsumedTotalMap.put(clientId, 0.0);
        }
        
        Double preRecordsConsumedTotal = recordsConsumedTotalMap.get(clientId);
        Double preBytesConsumedTotal = bytesConsumedTotalMap.get(clientId);
        
        // The current readings become the baseline for the next call. A second call for the same
        // client with unchanged counters therefore returns zero growth.
        recordsConsumedTotalMap.put(clientId, currentRecordsConsumedTotal);
        bytesConsumedTotalMap.put(clientId, currentBytesConsumedTotal);
        
        return new Double[] {currentRecordsConsumedTotal - preRecordsConsumedTotal,
                currentBytesConsumedTotal - preBytesConsumedTotal};
    }
    
    /**
     * 删除clientId缓存的累计值
     */
    public void removeClientIdFromMaps(String clientId) {
        // After removal, the next reading for this id is again measured against a 0.0 baseline and
        // reported in full.
        recordsConsumedTotalMap.remove(clientId);
        bytesConsumedTotalMap.remove(clientId);
    }

    /**
     * Does nothing, so the per-client baselines survive across harvests; only
     * removeClientIdFromMaps drops them.
     */
    @Override
    public void clear() {
    }

    /**
     * Parameters are ignored; the query pattern and the 100-name cap are fixed.
     */
    @Override
    public void parseParameters(Map<String, String> parameters) {
    }
    
    /**
     * Sums the deltas of every collected row, merged or not, into one row without an id, returned
     * under the key total. With no rows, both sums are 0.0.
     */
    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
        Map<String, List<MonitorDataRow>> res = new HashMap<String, List<MonitorDataRow>>();
        
        List<MonitorDataRow> totalRowList = new ArrayList<MonitorDataRow>();
        
        Double totalRecordsSent = 0.0;
        Double totalBytesSent = 0.0;
        
        for (MonitorDataRow row : collected) {
        	totalRecordsSent += (Double) row.get("recordConsumedTotal");
        	totalBytesSent += (Double) row.get("bytesConsumedTotal");
        }
        
        // generate one 'total' row
        MonitorDataRow totalRow = new MonitorDataRow();
        totalRow.put("recordConsumedTotal", totalRecordsSent);
        totalRow.put("bytesConsumedTotal", totalBytesSent);
        
        totalRowList.add(totalRow);
        
        res.put("total", totalRowList);
        
        return res;
	}
}
