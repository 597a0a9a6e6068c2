/*
 * Keeps a small synchronized registry of MQClientInstance objects and collects the
 * ConsumeMessageService of every push consumer they hold. registerClientObject and
 * unregisterClientObject change one static set shared by all threads. getAllConsumeMessageServices
 * walks whatever is registered at call time and reads each client and consumer through the
 * attribute array exposed by AttributeAccess.
 */
package com.rendarel.apm.plugin.rocketmq;

import com.rendarel.apm.bootstrap.AttributeAccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.rocketmq.client.impl.consumer.ConsumeMessageService;
import org.apache.rocketmq.client.impl.consumer.DefaultMQPushConsumerImpl;
import org.apache.rocketmq.client.impl.consumer.MQConsumerInner;
import org.apache.rocketmq.client.impl.factory.MQClientInstance;

public class RocketMqClientHolder {

    /**
     * Once 20 clients are held, registerClientObject ignores new ones until one is unregistered;
     * registering a client that is already held changes nothing, since this is a set.
     */
    private static final int SIZE_LIMIT = 20;

    private static final Set<MQClientInstance> clientSet = Collections.synchronizedSet(new HashSet<MQClientInstance>());

    public static void registerClientObject(MQClientInstance client) {
        if (clientSet.size() < SIZE_LIMIT) {
            clientSet.add(client);
        }
    }

    public static void unregisterClientObject(MQClientInstance client) {
        clientSet.remove(client);
    }

    /**
     * @return not null
     */
    public static List<ConsumeMessageService> getAllConsumeMessageServices() {
        List<ConsumeMessageService> list = new ArrayList<ConsumeMessageService>();
        for (MQClientInstance clientInstance : clientSet) {
            Object[] attributes = ((AttributeAccess) clientInstance).getLopsFileds();
            // Index 1 of the client's attribute array is cast to its consumer map, and only that
            // map's values are scanned.
            ConcurrentHashMap<String, MQConsumerInner> consumerTable = (ConcurrentHashMap) attributes[1];
            for (MQConsumerInner consumerInner : consumerTable.values()) {
                // Only push consumers contribute, so the result is an empty list when no push
                // consumer is registered.
                if (consumerInner instanceof DefaultMQPushConsumerImpl) {
                    // Index 4 of the push consumer's attribute array is cast to its
                    // ConsumeMessageService.
                    ConsumeMessageService consumeMessageService = (ConsumeMessageService) ((AttributeAccess) consumerInner).getLopsFileds()[4];
                    list.add(consumeMessageService);
                }
            }
        }
        return list;
    }

}
