/*
 * Collects per-topic MQTT message and byte counts, adds a live subscriber count to each topic row
 * at harvest, and rolls all rows into one "total" row afterwards. Interceptors feed counts through
 * the collector. Harvest reads the subscription directories held in SubscriptionDirectoryHolder
 * through reflection, so it works with either of two Moquette class layouts. Harvest also resets
 * the sampling counter that sample() advances.
 */
package com.rendarel.apm.plugin.moquette.broker.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.config.ConfigManager;
import com.rendarel.apm.bootstrap.config.Stats;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mqtt.stats.MqttTopicStats;
import com.rendarel.apm.plugin.moquette.broker.SubscriptionDirectoryHolder;

import io.moquette.broker.subscriptions.CTrieSubscriptionDirectory;
import io.moquette.broker.subscriptions.Topic;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoquetteBrokerTopicAggregator extends SinglePrimaryKeyAggregator<MqttTopicStats> {

    private final static String TOPIC="topic";
    private final static String SUBSCRIBE_COUNT="subscribeCount";

    /**
     * The threshold and counter come from ConfigManager; the counter is zeroed in harvest, so the
     * threshold caps sampled traces per harvest interval.
     */
    private final Stats requestTranceCountStats = ConfigManager.getRequestTranceCountStats();

    public boolean sample() {
        // For example, with threshold 3 the first three calls since the last reset return true and
        // the fourth returns false.
        if (requestTranceCountStats.sampleCount.addAndGet(1) <= requestTranceCountStats.getThreshold()) {
            return true;
        }
        return false;
    }

    @Override
    public void parseParameters(Map<String, String> parameters) {
    }

    public void onReceivePublishMsg(String topic,int bytesCount){
        MqttTopicStats stats = getValue(topic);
        stats.onReceiveMsg(bytesCount);
    }

    public void onSendPublishMsg(String topic,int bytesCount){
        MqttTopicStats stats = getValue(topic);
        stats.onSendMsg(bytesCount);
    }

    @Override
    public List<MonitorDataRow> harvest() {
        // With no topic stats, returns null and leaves the sampling counter unreset.
        if(valueStats.isEmpty()){
            return null;
        }
        requestTranceCountStats.sampleCount.set(0);
        List<MonitorDataRow> rowList = new ArrayList<MonitorDataRow>();
        try {

            for (Map.Entry<String, MqttTopicStats> entry : valueStats.entrySet()) {
                String topic = entry.getKey();
                MqttTopicStats stats = entry.getValue();
                MonitorDataRow row = stats.harvest();
                // 统计所有已注册的订阅目录中匹配此Topic的订阅数
                Class<?> topicClass;
                Method getSubsMethod = null;
                try {
                    // Tries the older Moquette package names first; if either class is missing,
                    // falls back to the CTrie directory and its matchWithoutQosSharpening method.
                    topicClass = Class.forName("io.moquette.spi.impl.subscriptions.Topic");
                    Class<?> dirClass = Class.forName("io.moquette.spi.impl.subscriptions.SubscriptionsDirectory");
                    getSubsMethod = dirClass.getMethod("matches", topicClass);
                } catch (ClassNotFoundException e) {
                    topicClass = Topic.class;
                    Class<?> dirClass = CTrieSubscriptionDirectory.class;
                    getSubsMethod = dirClass.getMethod("matchWithoutQosSharpening", topicClass);
                }
                Constructor topicConstructor = topicClass.getConstructor(String.class);
                // Sums matches over every registered directory; for example, two directories
                // returning sets of 3 and 1 give subscribeCount 4, and no directories give 0.
                int subscriptionCount = 0;
                List<Object> dirList = SubscriptionDirectoryHolder.getDirectoryList();
                for (Object dir : dirList) {
                    // A new Topic is built from the topic string for each directory call.
                    Collection set = (Collection) getSubsMethod.invoke(dir, topicConstructor.newInstance(topic));
                    subscriptionCount += set.size();
                }
                row.put(SUBSCRIBE_COUNT, subscriptionCount);
                setPrimaryKey(row, topic);
                rowList.add(row);
            }
        }
        catch (Exception e){
            // Any failure, including reflection errors, discards the rows already built and yields
            // an empty list after logging.
            LogFactory.getLogger().log(Level.SEVERE,"",e);

            return new ArrayList<MonitorDataRow>();
        }

        return rowList;
    }

    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {


        // Produces a single row under "total" even when collected is null or empty, in which case
        // every sum is 0.
        Map<String, List<MonitorDataRow>> res = new HashMap<String, List<MonitorDataRow>>();
        List<MonitorDataRow> totalRowList = new ArrayList<MonitorDataRow>();

        Long msgReceivedCount =0L;
        Long msgSentCount = 0L;
        Long bytesReceived = 0L;
        Long bytesSent=0L;
        if(collected!=null && !collected.isEmpty()){

            for(MonitorDataRow row : collected){
                // Each value must be a Long or null; a missing counter counts as 0, so a row with
                // msgSentCount 2 and no msgReceivedCount adds 2 and 0.
                Long mrc = (Long)row.get("msgReceivedCount");
                Long msc = (Long)row.get("msgSentCount");
                Long br = (Long)row.get("bytesReceived");
                Long bs = (Long)row.get("bytesSent");
                if(mrc==null)
                    mrc = 0L;
                if(msc==null)
                    msc = 0L;
                if(br==null)
                    br = 0L;
                if(bs==null)
                    bs = 0L;
                msgReceivedCount += mrc;
                msgSentCount += msc;
                bytesReceived += br;
                bytesSent += bs;
            }
        }

        MonitorDataRow totalRow = new MonitorDataRow();
        totalRow.put("msgReceivedCount",msgReceivedCount);
        totalRow.put("msgSentCount",msgSentCount);
        totalRow.put("bytesReceived",bytesReceived);
        totalRow.put("bytesSent",bytesSent);
        totalRowList.add(totalRow);

        res.put("total",totalRowList);

        return res;
    }

    @Override
    protected Class<MqttTopicStats> getValueType() {
        return MqttTopicStats.class;
    }

    @Override
    protected String primaryKey() {
        return TOPIC;
    }

    @Override
    public String getName() {
        return "brokerTopic";
    }
}
