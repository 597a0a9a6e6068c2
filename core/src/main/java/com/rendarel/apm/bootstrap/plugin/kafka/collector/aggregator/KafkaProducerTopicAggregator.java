/*
 * Reads Kafka producer metrics per client and topic from the platform MBean server and turns them
 * into monitor rows. harvest skips any client for which KafkaHelper returns no ips. A client with
 * no sequence id gets its own row through setData; a client with one is merged into a shared row
 * through setDataCumulated. Both paths turn the running record and byte totals into the change
 * since the previous harvest, using baselines in two nested maps that last until
 * removeClientIdFromMaps drops a client. afterHarvest then sums those changes across all collected
 * rows into one "total" row.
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

public class KafkaProducerTopicAggregator extends AbstractAggregator {

    private static final Logger LOGGER = LogFactory.getLogger();

    private MBeanServer server;

    /**
     * Last seen record-send-total, by client id and then by topic; saveDataSentTotal overwrites it
     * on each harvest.
     */
    private final Map<String, Map<String, Double>> recordsSentTotalMap = new HashMap<String, Map<String, Double>>();
    /**
     * Same layout as recordsSentTotalMap, holding the last seen byte-total.
     */
    private final Map<String, Map<String, Double>> bytesSentTotalMap = new HashMap<String, Map<String, Double>>();

    @Override
    public String getName() {
        return "topic";
    }

    private MBeanServer getServer() {
        if (server == null) {
            server = ManagementFactory.getPlatformMBeanServer();
        }
        return server;
    }

    public MonitorDataRow getStatus(Map<String, String> primaryKeyMap) {
        return null;
    }

    @Override
    public List<MonitorDataRow> harvest() {
        List<MonitorDataRow> result = new ArrayList<MonitorDataRow>();
        Map<String, MonitorDataRow> resultMap = new HashMap<String, MonitorDataRow>();
        try {
            // Only names whose keys are exactly type, client-id and topic match, with any
            // client-id and topic value, so client-level producer metrics are left out.
            ObjectName objName=new ObjectName("kafka.producer:type=producer-topic-metrics,client-id=*,topic=*");
            Set<ObjectName> names=getServer().queryNames(objName, null);
            int count = 0;
            for (ObjectName name:names) {
                // The pre-increment caps each harvest at 100 names; the set's iteration order
                // decides which names are kept.
                if(++count > 100){
                    break;
                }
                String clientId = name.getKeyProperty("client-id");
                String seqId = KafkaHelper.PRODUCERINFO.getReformatIdSeq(clientId);
                String ips = KafkaHelper.PRODUCERINFO.getIp(clientId);
                if (ips == null) {
                    // ips为null 表示kafka producer已被销毁
                    continue;
                }
                String topic = name.getKeyProperty("topic");
                if(seqId != null){
                    // The merged id ignores the client's own name, so every sequenced producer
                    // with the same ips and topic lands in one row. For example, "producer-3" and
                    // "producer-4" on topic t share the key "producer-{sequenceId}|" plus ips plus
                    // "|t".
                    String reformattedId = "producer-{sequenceId}" + "|" + ips;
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
            // skips this, and only the standalone rows added before it are returned.
            result.addAll(resultMap.values());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "collector topic monitor data failed", e);
        }

        return result;
    }

    /**
     * Copies four rate gauges straight from the MBean and stores the record and byte totals as
     * their change since this client's previous harvest. An exception part way leaves the row with
     * only the keys already put.
     */
    private void setData(MonitorDataRow row, ObjectName objName){
        // CHECKSTYLE:OFF
        try {
            // #1 bytes sent rate
            row.put("byteRate", MbeanUtils.getIntValue(getServer(),objName,"byte-rate"));
            // record send error rate
            row.put("recordErrorRate",MbeanUtils.getIntValue(getServer(),objName,"record-error-rate"));
            // #2 record send retry rate
            row.put("recordRetryRate",MbeanUtils.getIntValue(getServer(),objName,"record-retry-rate"));
            // #3 records sent rate
            row.put("recordSendRate",MbeanUtils.getIntValue(getServer(),objName,"record-send-rate"));
            // #4 records sent total
            Double currentRecordSendTotal = MbeanUtils.getIntValue(getServer(), objName, "record-send-total");
            // #5 bytes sent total
            Double currentBytesSendTotal = MbeanUtils.getIntValue(getServer(), objName, "byte-total");
            // The baseline is keyed by the bare client id, which removeClientIdFromMaps drops.
            Double[] diffs = saveDataSentTotal(objName.getKeyProperty("client-id"), (String) row.get("topic"), currentRecordSendTotal, currentBytesSendTotal);
            row.put("recordSendTotal", diffs[0]);
            row.put("byteTotal", diffs[1]);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "collector topic monitor data failed", e);
        }
        // CHECKSTYLE:ON
    }

    /**
     * Folds one client's readings into a row that may already hold other clients' values. Each
     * existing rate is fetched through KafkaUtils.getRowValOrZero and combined with the new MBean
     * reading through getSum, and the client's total changes are added to the row's running
     * change.
     */
    private void setDataCumulated(MonitorDataRow row, ObjectName objName, String clientId, String seqId){
        // CHECKSTYLE:OFF
        try {
            KafkaUtils.appendSeqId(row, seqId);

            Double cumulatedBytesRate = KafkaUtils.getRowValOrZero(row, "byteRate");
            Double cumulatedRecordErrorRate = KafkaUtils.getRowValOrZero(row, "recordErrorRate");
            Double cumulatedRecordRetryRate = KafkaUtils.getRowValOrZero(row, "recordRetryRate");
            Double cumulatedRecordSendRate = KafkaUtils.getRowValOrZero(row, "recordSendRate");

            row.put("byteRate", KafkaUtils.getSum(cumulatedBytesRate, MbeanUtils.getIntValue(getServer(),objName,"byte-rate")));
            row.put("recordErrorRate", KafkaUtils.getSum(cumulatedRecordErrorRate, MbeanUtils.getIntValue(getServer(),objName,"record-error-rate")));
            row.put("recordRetryRate", KafkaUtils.getSum(cumulatedRecordRetryRate, MbeanUtils.getIntValue(getServer(),objName,"record-retry-rate")));
            row.put("recordSendRate", KafkaUtils.getSum(cumulatedRecordSendRate, MbeanUtils.getIntValue(getServer(),objName,"record-send-rate")));

            Double currentRecordSendTotal = MbeanUtils.getIntValue(getServer(), objName, "record-send-total");
            Double currentBytesSendTotal = MbeanUtils.getIntValue(getServer(), objName, "byte-total");
            String topic = (String)row.get("topic");
            // Baselines are kept per real client id, so merged clients each contribute their own
            // change. For example, clients going from 200 to 230 and from 80 to 92 add 30 and 12,
            // so the row holds 42.
            Double[] diffs = saveDataSentTotal(clientId, topic, currentRecordSendTotal, currentBytesSendTotal);
            Double recordSentTotal = KafkaUtils.getRowValOrZero(row, "recordSendTotal");
            Double bytesSentTotal = KafkaUtils.getRowValOrZero(row, "byteTotal");
            row.put("recordSendTotal", recordSentTotal + diffs[0]);
            row.put("byteTotal", bytesSentTotal + diffs[1]);

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "collector topic monitor data failed", e);
        }
        // CHECKSTYLE:ON
    }


    /**
     * Returns the records change and the bytes change, then stores the current totals as the next
     * baseline, so it must run once per client and topic per harvest. A null reading counts as
     * 0.0. A first sighting uses a 0.0 baseline and reports the whole total: a reading of 500
     * gives 500, and a next reading of 620 gives 120.
     */
    private Double[] saveDataSentTotal(String clientId, String topic, Double currentTotalRecordsSent, Double currentTotalBytesSent){
        if(currentTotalRecordsSent == null) currentTotalRecordsSent = 0.0;
        if(currentTotalBytesSent == null) currentTotalBytesSent = 0.0;
        if(!recordsSentTotalMap.containsKey(clientId)){
            recordsSentTotalMap.put(clientId, new HashMap<String, Double>());
        }
        if(!bytesSentTotalMap.containsKey(clientId)){
            bytesSentTotalMap.put(clientId, new HashMap<String, Double>());
        }
        Map<String, Double> recordsSentInnerMap = recordsSentTotalMap.get(clientId);
        Map<String, Double> bytesSentInnerMap = bytesSentTotalMap.get(clientId);
        if(!recordsSentInnerMap.containsKey(topic)){
            recordsSentInnerMap.put(topic, 0.0);
        }
        if(!bytesSentInnerMap.containsKey(topic)){
            bytesSentInnerMap.put(topic, 0.0);
        }
        Double preRecordSentTotal = recordsSentInnerMap.get(topic);
        Double preBytesSentTotal = bytesSentInnerMap.get(topic);
        recordsSentInnerMap.put(topic, currentTotalRecordsSent);
        bytesSentInnerMap.put(topic, currentTotalBytesSent);
        return new Double[]{currentTotalRecordsSent - preRecordSentTotal, currentTotalBytesSent - preBytesSentTotal};
    }

    /**
     * After removal, the next reading for that client id is handled as a first sighting and
     * reports its full total.
     */
    public void removeClientIdFromMaps(String clientId){
        recordsSentTotalMap.remove(clientId);
        bytesSentTotalMap.remove(clientId);
    }

    @Override
    public List<MonitorDataRow> getAllStatus() {
        return null;
    }

    /**
     * The baseline maps are left alone, so later changes keep counting from the last stored
     * totals.
     */
    @Override
    public void clear(){}

    @Override
    public void parseParameters(final Map<String, String> parameters) {}

    /**
     * Sums the per-harvest changes of every collected row into a single row published under the
     * "total" key; for example, rows holding 30 and 12 give a recordSendTotal of 42. Each row must
     * hold both keys as Double, because a missing value throws on unboxing. An empty list gives a
     * row whose totals are both 0.0.
     */
    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
        Map<String, List<MonitorDataRow>> res = new HashMap<String, List<MonitorDataRow>>();
        List<MonitorDataRow> totalRowList = new ArrayList<MonitorDataRow>();
        Double totalRecordsSent = 0.0;
        Double totalBytesSent = 0.0;
        for(MonitorDataRow row :collected){
            totalRecordsSent += (Double)row.get("recordSendTotal");
            totalBytesSent += (Double)row.get("byteTotal");
        }

        MonitorDataRow totalRow = new MonitorDataRow();
        totalRow.put("recordSendTotal", totalRecordsSent);
        totalRow.put("byteTotal", totalBytesSent);

        totalRowList.add(totalRow);
        res.put("total", totalRowList);

        return res;
    }
}
