/*
 * Reports the load on each push consumer's consume service: how many requests are queued and how
 * many pool threads are busy, next to their limits. Each row is rebuilt from the services that
 * RocketMqClientHolder returns on every call, so this aggregator keeps no counters of its own and
 * clear and parseParameters have nothing to do. harvest returns the full list from getAllStatus.
 * getStatus rebuilds the same rows and picks the one whose clientId and group both match.
 */
package com.rendarel.apm.plugin.rocketmq.consumer.collector;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.collector.api.AbstractAggregator;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.rocketmq.RocketMqClientHolder;
import com.rendarel.apm.plugin.rocketmq.RocketMqPidMapper;
import com.rendarel.apm.plugin.rocketmq.RocketMqUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.rocketmq.client.impl.consumer.ConsumeMessageService;
import org.apache.rocketmq.client.impl.consumer.DefaultMQPushConsumerImpl;

/**
 * @description Get all the existing DefaultMQPushConsumer ConsumeServices, collect the values from the internal thread pool
 */
public class RocketMqConsumeServicePoolAggregator extends AbstractAggregator {

    /**
     * A new row is built for each service on every call. If no services are held, the result is an
     * empty list, not null.
     */
    public List<MonitorDataRow> getAllStatus() {
        List<MonitorDataRow> result = new ArrayList<MonitorDataRow>();

        List<ConsumeMessageService> serviceList = RocketMqClientHolder.getAllConsumeMessageServices();
        for (ConsumeMessageService service : serviceList) {
            MonitorDataRow row = buildRow(service);
            result.add(row);
        }

        return result;
    }


    /**
     * @param primaryKeyMap
     *            包含clientId和group
     */

    public MonitorDataRow getStatus(Map<String, String> primaryKeyMap) {
        // Both keys are required. If either is absent, null comes back at once and no service is
        // scanned.
        String clientId = primaryKeyMap.get("clientId");
        String group = primaryKeyMap.get("group");
        if (clientId == null || group == null) {
            return null;
        }

        List<ConsumeMessageService> serviceList = RocketMqClientHolder.getAllConsumeMessageServices();
        for (ConsumeMessageService service : serviceList) {
            // A full row is built for each service until one matches, so a lookup can cost as much
            // as a whole harvest.
            MonitorDataRow row = buildRow(service);
            if (clientId.equals(row.get("clientId")) && group.equals(row.get("group"))) {
                return row;
            }
        }

        // Null here means no service matched both clientId and group.
        return null;

    }

    private MonitorDataRow buildRow(ConsumeMessageService service) {

        MonitorDataRow row = new MonitorDataRow();

        // captured fields: consumer impl, request queue, executor, group
        Object[] attributes = ((AttributeAccess)service).getLopsFileds();
        // The casts rely on the attribute order given above. A service with a different order
        // throws ClassCastException here, and harvest catches it.
        DefaultMQPushConsumerImpl consumerImp = (DefaultMQPushConsumerImpl) attributes[0];
        String clientId = RocketMqUtils.getClientId(consumerImp);
        String group = (String) attributes[3];

        BlockingQueue<Runnable> consumeRequestQueue = (BlockingQueue<Runnable>) attributes[1];
        ThreadPoolExecutor consumeExecutor = (ThreadPoolExecutor) attributes[2];

        int consumeRequestQueueSize = consumeRequestQueue.size();
        Integer maxQueueSize = (Integer) TransformAccessUtils.getFromLopsAttributeMap(service, "maxConsumeRequestQueueSize");
        // A missing map entry is reported as 0. A service with 12 queued requests and no stored
        // limit therefore shows current 12 and max 0.
        int maxConsumeRequestQueueSize = (maxQueueSize == null) ? 0 : maxQueueSize;
        // ThreadPoolExecutor.getActiveCount is an approximate count of threads that are running
        // tasks at this moment. It is not the pool size.
        int poolActiveThreadCount = consumeExecutor.getActiveCount();
        int maxConsumingPoolSize = consumeExecutor.getMaximumPoolSize();

        row.put("clientId", clientId);
        row.put("group", group);
        // The pid is looked up from the clientId, so rows for the same client carry the same pid.
        row.put("pid", RocketMqPidMapper.getPid(clientId));

        row.put("currentConsumeRequestQueueSize", consumeRequestQueueSize);
        row.put("maxConsumeRequestQueueSize", maxConsumeRequestQueueSize);

        row.put("currentConsumingThreadCount", poolActiveThreadCount);
        row.put("maxConsumingPoolSize", maxConsumingPoolSize);

        return row;
    }

    @Override
    public void clear() {
        // no values
    }

    @Override
    public void parseParameters(Map<String, String> parameters) {
        // no parameters
    }

    @Override
    public List<MonitorDataRow> harvest() {
        // One failing service aborts the whole harvest. The exception is logged and null is
        // returned instead of a partial list.
        try {
            return getAllStatus();
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
        return null;
    }

    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> list) {
        // The rows are not split into groups after harvest.
        return null;
    }

    @Override
    public String getName() {
        return "consumeServicePool";
    }
}
