/*
 * Reads per-partition Kafka consumer lag metrics from the platform MBean server and turns them
 * into monitor rows keyed by client id, IP and topic_partition. harvest resolves each client's
 * sequence id and IP through KafkaHelper.CONSUMERINFO. Clients that have a sequence id are merged
 * through setDataCumulated into one row per id prefix, IP and partition, and the rest get their
 * own row through setData. No values are kept between harvests: lag readings are used as read,
 * with no delta against earlier calls. afterHarvest adds up recordsLag over all rows into one
 * total row.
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

public class KafkaConsumerPartitionAggregator extends AbstractAggregator {

    private static final Logger LOGGER = LogFactory.getLogger();

    private MBeanServer server;

    @Override
    public String getName() {
        return "partition";
    }

    private MBeanServer getServer() {
        if (server == null) {
            server = ManagementFactory.getPlatformMBeanServer();
        }
        return server;
    }

    @Override
    public List<MonitorDataRow> harvest() {
    	List<MonitorDataRow> result = new ArrayList<MonitorDataRow>();
        Map<String, MonitorDataRow> resultMap = new HashMap<String, MonitorDataRow>();
        
        try {
            // This pattern requires the topic and partition keys, so it matches only per-partition
            // MBeans, one per client, topic and partition.
            ObjectName objName = new ObjectName("kafka.consumer:type=consumer-fetch-manager-metrics,client-id=*,topic=*,partition=*");
            Set<ObjectName> nn = getServer().queryNames(objName, null);

            int count = 0;
            
            for (ObjectName on : nn) {

            	// The same cap of 100 names per harvest applies, and it is counted before the IP
            	// check.
            	if (++count > 100) {
            		break;
            	}
            	
            	String clientId = on.getKeyProperty("client-id");
            	String seqId = KafkaHelper.CONSUMERINFO.getReformatIdSeq(clientId);
            	String ips = KafkaHelper.CONSUMERINFO.getIp(clientId);

            	// 如果没有ip信息跳过，ip是聚合维度
            	if (ips == null) {
            		continue;
            	}
            	
            	String topic = on.getKeyProperty("topic");
            	String partition = on.getKeyProperty("partition");
            	
            	// 如果KafkaHelper.CONSUMERINFO有id, seqId
            	if (seqId != null) {
            		// 去掉clientId末尾的序号，生成聚合后的id
            		String reformattedIdPrefix = clientId.substring(0, clientId.lastIndexOf("-") + 1);
            		String reformattedId = reformattedIdPrefix + "{sequenceId}" + "|" + ips;
                	// Example: consumer-3 reading partition 0 of topic orders gives the id
                	// consumer-{sequenceId}|ip and the key consumer-{sequenceId}|ip|orders_0.
                	// Clients sharing a prefix and IP are therefore merged only within the same
                	// partition, and the partition is kept in a field of its own rather than in
                	// the id.
                	String resultMapKey = reformattedId + "|" + topic + "_" + partition;
                	
                	MonitorDataRow map = resultMap.get(resultMapKey);
                	if (map == null) {
                		map = new MonitorDataRow();
                		map.put("id", reformattedId);
                		map.put("partition", topic + "_" + partition);
                		resultMap.put(resultMapKey, map);
                	}
                	// 聚合计算
                	setDataCumulated(map, on, clientId, seqId);
            	}
            	// 如果KafkaHelper.CONSUMERINFO无seqId，
            	// 不需要聚合，直接放入result
                else {
                	MonitorDataRow map = new MonitorDataRow();
                	// Unmerged rows are one per client and partition, so id and partition together
                	// tell them apart.
                	map.put("id", clientId + "|" + ips);
                	map.put("partition", topic + "_" + partition);
                	setData(map, on);
                	result.add(map);
                }
            }
            // 把resultMap中所有内容放入result中
            result.addAll(resultMap.values());
            return result;
        } catch (Exception e) {
            // On failure only the unmerged rows added so far are returned, and merged rows still
            // in resultMap are dropped.
            LOGGER.log(Level.SEVERE, "collector partition monitor data failed", e);
        }
        return result;
    }
    
    /**
     * Copies the three lag readings as they are; a failing read is logged, and the row keeps only
     * the keys set before it.
     */
    private void setData(MonitorDataRow row, ObjectName objName) {
        try {
            row.put("recordsLagAvg", MbeanUtils.getIntValue(getServer(), objName, "records-lag-avg"));
            row.put("recordsLagMax", MbeanUtils.getIntValue(getServer(), objName, "records-lag-max"));
            row.put("recordsLag", MbeanUtils.getIntValue(getServer(), objName, "records-lag"));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "collector topic monitor data failed", e);
        }
    }
    
    /**
     * Combines one client's lag into the merged row, each time using the row's value from before
     * this client. Current lag goes through getSum, average lag through getRoughAvg and maximum
     * lag through getMax.
     */
    private void setDataCumulated(MonitorDataRow row, ObjectName objName,
    		String clientId, String seqId) {
        try {
            
			// 聚合维度
            KafkaUtils.appendSeqId(row, seqId);
            
            Double cumulatedRecordsLag = KafkaUtils.getRowValOrZero(row, "recordsLag");
            Double cumulatedRecordsLagAvg = KafkaUtils.getRowValOrZero(row, "recordsLagAvg");
            Double cumulatedRecordsLagMax = KafkaUtils.getRowValOrZero(row, "recordsLagMax");
            
            row.put("recordsLag", KafkaUtils.getSum(
            		cumulatedRecordsLag, MbeanUtils.getIntValue(getServer(),
            		objName, "records-lag")));
            row.put("recordsLagAvg", KafkaUtils.getRoughAvg(
            		cumulatedRecordsLagAvg, MbeanUtils.getIntValue(getServer(),
            		objName, "records-lag-avg")));
            row.put("recordsLagMax", KafkaUtils.getMax(
            		cumulatedRecordsLagMax, MbeanUtils.getIntValue(getServer(),
            		objName, "records-lag-max")));
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "collector topic monitor data failed", e);
        }
    }

    /**
     * Nothing to reset: apart from the cached server, this aggregator keeps no state between
     * harvests.
     */
    @Override
    public void clear() {
    }

    @Override
    public void parseParameters(Map<String, String> parameters) {
    }
    
    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
        Map<String, List<MonitorDataRow>> res = new HashMap<String, List<MonitorDataRow>>();
        
        List<MonitorDataRow> totalRowList = new ArrayList<MonitorDataRow>();
        
        Double totalRecordsLag = 0.0;
        
        for (MonitorDataRow row : collected) {
        	// Null rows, and rows whose recordsLag is missing or null, are skipped. The total
        	// covers only rows with a reading, and an empty list gives 0.0.
        	if (row != null && row.get("recordsLag") != null)
        		totalRecordsLag += (Double) row.get("recordsLag");
        }
        
        // generate one 'total' row
        MonitorDataRow totalRow = new MonitorDataRow();
        totalRow.put("recordsLag", totalRecordsLag);
        
        totalRowList.add(totalRow);
        
        res.put("total", totalRowList);
        
        return res;
    }
}
