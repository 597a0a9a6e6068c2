/*
 * Reads Kafka consumer fetch metrics per client and topic from the platform MBean server and turns
 * them into monitor rows. harvest queries the matching MBeans and skips any client for which
 * KafkaHelper returns no ips. A client with no sequence id gets its own row, filled by setData; a
 * client with one is merged into a shared row by setDataCumulated. Both paths turn the MBean's
 * running totals into the change since the previous harvest through saveDataSentTotal. Its
 * baselines live in two nested maps that last across harvests until removeClientIdFromMaps drops a
 * client.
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

public class KafkaConsumerTopicAggregator extends AbstractAggregator {

    private static final Logger LOGGER = LogFactory.getLogger();

    /**
     * Set lazily by getServer and reused for every MBean query and attribute read in this class.
     */
    private MBeanServer server;

    /**
     * Last seen records-consumed-total, by client id and then by topic; saveDataSentTotal reads
     * and overwrites it on each harvest so rows can report a per-harvest change.
     */
    private final Map<String, Map<String, Double>> recordsConsumedTotalMap = new HashMap<String, Map<String, Double>>();
    /**
     * Same layout as recordsConsumedTotalMap, holding the last seen bytes-consumed-total.
     */
    private final Map<String, Map<String, Double>> bytesConsumedTotalMap = new HashMap<String, Map<String, Double>>();

    @Override
    public String getName() {
        return "topic";
    }

    /**
     * Resolves the platform MBean server on first use and caches it in the server field.
     */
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
            // With no trailing wildcard in the pattern, only names whose keys are exactly type,
            // client-id and topic match, with any client-id and topic value, so client-level fetch
            // metrics without a topic key are left out.
            ObjectName objName=new ObjectName("kafka.consumer:type=consumer-fetch-manager-metrics,client-id=*,topic=*");
            Set<ObjectName> names=getServer().queryNames(objName, null);
            int count = 0;
            for (ObjectName name:names) {
                // The pre-increment caps the work at 100 names per harvest, since the 101st name
                // breaks the loop; the set's iteration order decides which names are kept.
                if(++count > 100){
                    break;
                }
                String clientId = name.getKeyProperty("client-id");
                String seqId = KafkaHelper.CONSUMERINFO.getReformatIdSeq(clientId);
                String ips = KafkaHelper.CONSUMERINFO.getIp(clientId);
                if(ips == null){
                    // ips为null 表示kafka实例已被销毁
                    continue;
                }
                String topic = name.getKeyProperty("topic");
                // A non-null sequence id folds this client, with others that share its id prefix,
                // ips and topic, into one row; otherwise the client gets a row of its own.
                if(seqId != null){
                    // Keeps everything up to and including the last hyphen, so client id
                    // "consumer-7" gives the prefix "consumer-" and the id
                    // "consumer-{sequenceId}|" followed by ips. A client id with no hyphen gives
                    // an empty prefix, because lastIndexOf returns -1.
                    String reformattedIdPrefix = clientId.substring(0, clientId.lastIndexOf("-") + 1);
                    String reformattedId = reformattedIdPrefix + "{sequenceId}" + "|" + ips;
                    // The topic is part of the key, so one client reading two topics yields two
                    // merged rows.
                    String resultMapKey= reformattedId + "|" + topic;
                    MonitorDataRow map = resultMap.get(resultMapKey);
                    if (map == null) {
                        map = new MonitorDataRow();
                        map.put("id", reformattedId);
                        map.put("topic", topic);
                        resultMap.put(resultMapKey, map);
                    }
                    setDataCumulated(map, name, clientId, seqId);
                } else {
                    MonitorDataRow map = new MonitorDataRow();
                    map.put("id", clientId + "|" + ips);
                    map.put("topic", topic);
                    setData(map, name);
                    result.add(map);
                }
            }
            // Merged rows are appended only after the loop ends; an exception inside the loop
            // skips this, and harvest then returns only the standalone rows added before it.
            result.addAll(resultMap.values());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "collector topic monitor data failed", e);
        }

        return result;
    }

    /**
     * Copies five gauges straight from the MBean and stores the two running totals as their change
     * since this client's previous harvest. An exception part way leaves the row with only the
     * keys already put.
     */
    private void setData(MonitorDataRow row, ObjectName objName){
        // CHECKSTYLE:OFF
        try {
            row.put("bytesConsumedRate", MbeanUtils.getIntValue(getServer(),objName,"bytes-consumed-rate"));
            row.put("fetchSizeAvg",MbeanUtils.getIntValue(getServer(),objName,"fetch-size-avg"));
            row.put("fetchSizeMax",MbeanUtils.getIntValue(getServer(),objName,"fetch-size-max"));
            row.put("recordsConsumedRate",MbeanUtils.getIntValue(getServer(),objName,"records-consumed-rate"));
            row.put("recordsPerRequestAvg",MbeanUtils.getIntValue(getServer(),objName,"records-per-request-avg"));
            Double currentRecordsConsumedTotal = MbeanUtils.getIntValue(getServer(), objName, "records-consumed-total");
            Double currentBytesConsumedTotal = MbeanUtils.getIntValue(getServer(), objName, "bytes-consumed-total");
            // The baseline is keyed by the bare client id, which removeClientIdFromMaps drops.
            Double[] diffs = saveDataSentTotal(objName.getKeyProperty("client-id"), (String) row.get("topic"), currentRecordsConsumedTotal, currentBytesConsumedTotal);
            row.put("recordConsumedTotal", diffs[0]);
            row.put("bytesConsumedTotal", diffs[1]);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "collector topic monitor data failed", e);
        }
        // CHECKSTYLE:ON
    }

    /**
     * Folds one client's readings into a row that may already hold other clients' values. Each
     * existing row value is fetched through KafkaUtils.getRowValOrZero and combined with the new
     * MBean reading: the rates through getSum, the averages through getRoughAvg and the maximum
     * through getMax. The client's total changes are added to the row's running change.
     */
    private void setDataCumulated(MonitorDataRow row, ObjectName objName, String clientId, String seqId){
        // CHECKSTYLE:OFF
        try {
            KafkaUtils.appendSeqId(row, seqId);

            Double cumulatedBytesConsumedRate = KafkaUtils.getRowValOrZero(row, "bytesConsumedRate");
            Double cumulatedFetchSizeAvg = KafkaUtils.getRowValOrZero(row, "fetchSizeAvg");
            Double cumulatedFetchSizeMax = KafkaUtils.getRowValOrZero(row, "fetchSizeMax");
            Double cumulatedRecordsConsumedRate = KafkaUtils.getRowValOrZero(row, "recordsConsumedRate");
            Double cumulatedRecordsPerRequestAvg = KafkaUtils.getRowValOrZero(row, "recordsPerRequestAvg");

            row.put("bytesConsumedRate", KafkaUtils.getSum(cumulatedBytesConsumedRate, MbeanUtils.getIntValue(getServer(),objName,"bytes-consumed-rate")));
            row.put("fetchSizeAvg", KafkaUtils.getRoughAvg(cumulatedFetchSizeAvg, MbeanUtils.getIntValue(getServer(),objName,"fetch-size-avg")));
            row.put("fetchSizeMax", KafkaUtils.getMax(cumulatedFetchSizeMax, MbeanUtils.getIntValue(getServer(),objName,"fetch-size-max")));
            row.put("recordsConsumedRate", KafkaUtils.getSum(cumulatedRecordsConsumedRate, MbeanUtils.getIntValue(getServer(),objName,"records-consumed-rate")));
            row.put("recordsPerRequestAvg", KafkaUtils.getRoughAvg(cumulatedRecordsPerRequestAvg, MbeanUtils.getIntValue(getServer(),objName,"records-per-request-avg")));

            Double currentRecordsConsumedTotal = MbeanUtils.getIntValue(getServer(), objName, "records-consumed-total");
            Double currentBytesConsumedTotal = MbeanUtils.getIntValue(getServer(), objName, "bytes-consumed-total");
            String topic = (String)row.get("topic");
            // Baselines stay per real client id, not per merged row, so each merged client gets
            // its own change. For example, client A going from 100 to 160 and client B from 50 to
            // 90 add 60 and 40, so the row holds 100.
            Double[] diffs = saveDataSentTotal(clientId, topic, currentRecordsConsumedTotal, currentBytesConsumedTotal);
            Double recordsConsumedTotal = KafkaUtils.getRowValOrZero(row, "recordConsumedTotal");
            Double bytesConsumedTotal = KafkaUtils.getRowValOrZero(row, "bytesConsumedTotal");
            row.put("recordConsumedTotal", recordsConsumedTotal + diffs[0]);
            row.put("bytesConsumedTotal", bytesConsumedTotal + diffs[1]);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "collector topic monitor data failed", e);
        }
        // CHECKSTYLE:ON
    }

    /**
     * Returns the records change and the bytes change for this client and topic, then stores the
     * current totals as the next baseline. It must therefore run once per client and topic per
     * harvest; a second call in the same harvest sees no change. A null reading counts as 0.0. A
     * first sighting uses a 0.0 baseline and reports the whole total: a reading of 1250 gives
     * 1250, and a next reading of 1400 gives 150.
     */
    private Double[] saveDataSentTotal(String clientId, String topic, Double currentRecordsConsumedTotal, Double currentBytesConsumedTotal){
        if(currentRecordsConsumedTotal == null) currentRecordsConsumedTotal = 0.0;
        if(currentBytesConsumedTotal == null) currentBytesConsumedTotal = 0.0;
        if(!recordsConsumedTotalMap.containsKey(clientId)){
            recordsConsumedTotalMap.put(clientId, new HashMap<String, Double>());
        }
        if(!bytesConsumedTotalMap.containsKey(clientId)){
            bytesConsumedTotalMap.put(clientId, new HashMap<String, Double>());
        }

        Map<String, Double> recordsConsumedInnerMap = recordsConsumedTotalMap.get(clientId);
        Map<String, Double> bytesConsumedInnerMap = bytesConsumedTotalMap.get(clientId);

        if(!recordsConsumedInnerMap.containsKey(topic)){
            recordsConsumedInnerMap.put(topic, 0.0);
        }
        if(!bytesConsumedInnerMap.containsKey(topic)){
            bytesConsumedInnerMap.put(topic, 0.0);
        }
        Double preRecordsConsumedTotal = recordsConsumedInnerMap.get(topic);
        Double preBytesConsumedTotal = bytesConsumedInnerMap.get(topic);
        recordsConsumedInnerMap.put(topic, currentRecordsConsumedTotal);
        bytesConsumedInnerMap.put(topic, currentBytesConsumedTotal);
        return new Double[]{currentRecordsConsumedTotal - preRecordsConsumedTotal, currentBytesConsumedTotal - preBytesConsumedTotal};
    }

    /**
     * After removal, the next reading for that client id is handled as a first sighting and
     * reports its full total.
     */
    public void removeClientIdFromMaps(String clientId){
        recordsConsumedTotalMap.remove(clientId);
        bytesConsumedTotalMap.remove(clientId);
    }

    /**
     * The baseline maps are left alone, so the per-harvest changes keep counting from the last
     * stored totals.
     */
    @Override
    public void clear(){}

    @Override
    public void parseParameters(final Map<String, String> parameters) {}

}
