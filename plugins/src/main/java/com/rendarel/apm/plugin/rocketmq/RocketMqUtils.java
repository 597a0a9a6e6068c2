/*
 * Helpers that read RocketMQ client and message data for tracing and monitoring. They resolve
 * client ids, count messages and bytes, join per-message ids, offsets, tags, deliver times and
 * trace ids into bounded strings, and read numeric monitor values. Client and batch internals are
 * reached through the attribute arrays exposed by AttributeAccess. The joiners share one pattern:
 * a separator between items, then a cutoff once the text reaches TRUNCATE_LIMIT characters.
 * setMsgTraceId writes the current span's trace id into an outgoing message, and the trace id
 * readers get it back under the same property key.
 */
package com.rendarel.apm.plugin.rocketmq;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;

import java.util.List;
import java.util.Map;

import org.apache.rocketmq.client.consumer.DefaultLitePullConsumer;
import org.apache.rocketmq.client.consumer.DefaultMQPullConsumer;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.impl.consumer.DefaultLitePullConsumerImpl;
import org.apache.rocketmq.client.impl.consumer.DefaultMQPullConsumerImpl;
import org.apache.rocketmq.client.impl.consumer.DefaultMQPushConsumerImpl;
import org.apache.rocketmq.client.impl.factory.MQClientInstance;
import org.apache.rocketmq.client.impl.producer.DefaultMQProducerImpl;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageBatch;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;

public class RocketMqUtils {

    /**
     * Checked after each append, so the item that crosses the limit is kept whole and "..."
     * follows; the result can therefore exceed 1000 characters.
     */
    public static final int TRUNCATE_LIMIT = 1000;

    /**
     * Prefers the reformatted client id stored in the config's attribute map under
     * REFORMATTED_CLIENT_ID and falls back to the client instance's own id when none is stored;
     * index 0 of the attribute array is the config and index 1 is the client instance. The three
     * overloads below do the same for each consumer type.
     */
    public static String getClientId(DefaultMQProducerImpl producerImpl) {
        Object[] attributes = ((AttributeAccess) producerImpl).getLopsFileds();
        DefaultMQProducer clientConfig = (DefaultMQProducer)attributes[0];
        MQClientInstance clientInstance = (MQClientInstance) attributes[1];
        String clientId = (String)TransformAccessUtils.getFromLopsAttributeMap(clientConfig, RocketMqContext.REFORMATTED_CLIENT_ID);
        if(clientId == null){
            clientId =  clientInstance.getClientId();
        }
        return clientId;
    }

    public static String getClientId(DefaultMQPushConsumerImpl consumerImpl) {
        Object[] attributes = ((AttributeAccess) consumerImpl).getLopsFileds();
        DefaultMQPushConsumer clientConfig = (DefaultMQPushConsumer) attributes[0];
        MQClientInstance clientInstance = (MQClientInstance) attributes[1];
        String clientId = (String)TransformAccessUtils.getFromLopsAttributeMap(clientConfig, RocketMqContext.REFORMATTED_CLIENT_ID);
        if(clientId == null){
            clientId =  clientInstance.getClientId();
        }
        return clientId;
    }

    public static String getClientId(DefaultMQPullConsumerImpl consumerImpl) {
        Object[] attributes = ((AttributeAccess) consumerImpl).getLopsFileds();
        DefaultMQPullConsumer clientConfig = (DefaultMQPullConsumer) attributes[0];
        MQClientInstance clientInstance = (MQClientInstance) attributes[1];
        String clientId = (String)TransformAccessUtils.getFromLopsAttributeMap(clientConfig, RocketMqContext.REFORMATTED_CLIENT_ID);
        if(clientId == null){
            clientId =  clientInstance.getClientId();
        }
        return clientId;
    }

    public static String getClientId(DefaultLitePullConsumerImpl consumerImpl) {
        Object[] attributes = ((AttributeAccess) consumerImpl).getLopsFileds();
        DefaultLitePullConsumer clientConfig = (DefaultLitePullConsumer) attributes[0];
        MQClientInstance clientInstance = (MQClientInstance) attributes[1];
        String clientId = (String)TransformAccessUtils.getFromLopsAttributeMap(clientConfig, RocketMqContext.REFORMATTED_CLIENT_ID);
        if(clientId == null){
            clientId =  clientInstance.getClientId();
        }
        return clientId;
    }

    /**
     * A plain message counts as 1 and a batch counts as the size of the list at its attribute
     * index 0; a batch whose list is null still counts as 1, and a null message counts as 0.
     */
    public static int getMessageCount(Message message) {
        if (message == null) {
            return 0;
        }

        int count = 1;
        if (message instanceof MessageBatch) {
            AttributeAccess attributeAccess = (AttributeAccess) message;
            List<Message> messageList = (List<Message>) attributeAccess.getLopsFileds()[0];
            if (null != messageList) {
                count = messageList.size();
            }
        }
        return count;
    }

    public static String constructQueueFromMq(MessageQueue mq) {
        // For topic T, broker b1 and queue 3 this yields "T_b1_3".
        return mq.getTopic() + "_" + mq.getBrokerName() + "_" + mq.getQueueId();
    }

    public static String getMsgIds(List<MessageExt> msgList) {
        if (msgList == null || msgList.size() == 0) {
            // Null or empty input returns this placeholder text rather than null or an empty
            // string, as do the two joiners below and getBrokerAddresses.
            return "No msg detected";
        }
        StringBuilder sb = new StringBuilder();
        for (MessageExt msg : msgList) {
            String msgId = msg.getMsgId();
            if (sb.length() == 0) {
                sb.append(msgId);
            } else {
                sb.append("; ").append(msgId);
            }
            // Example with 40-character ids: after n ids the length is 42n-2, so the 24th id
            // brings it to 1006, and "..." makes the result 1009 characters.
            if (sb.length() >= TRUNCATE_LIMIT) {
                sb.append("...");
                break;
            }
        }
        return sb.toString();
    }

    public static String getQueueOffsets(List<MessageExt> msgList) {
        if (msgList == null || msgList.size() == 0) {
            return "No msg detected";
        }
        StringBuilder sb = new StringBuilder();
        for (MessageExt msg : msgList) {
            long queueOffset = msg.getQueueOffset();
            if (sb.length() == 0) {
                sb.append(queueOffset);
            } else {
                sb.append("; ").append(queueOffset);
            }
            if (sb.length() >= TRUNCATE_LIMIT) {
                sb.append("...");
                break;
            }
        }
        return sb.toString();
    }

    public static String getTags(List<MessageExt> msgList) {
        if (msgList == null || msgList.size() == 0) {
            return "No msg detected";
        }
        StringBuilder sb = new StringBuilder();
        for (MessageExt msg : msgList) {
            String tags = msg.getTags();
            // A message without tags appends the text "null", because StringBuilder renders a null
            // String that way.
            if (sb.length() == 0) {
                sb.append(tags);
            } else {
                sb.append("; ").append(tags);
            }
            if (sb.length() >= TRUNCATE_LIMIT) {
                sb.append("...");
                break;
            }
        }
        return sb.toString();
    }

    public static int getMsgCount(List<MessageExt> msgList) {
        if (msgList == null) {
            return 0;
        }
        return msgList.size();
    }

    public static int getMsgBytes(List<MessageExt> msgList) {
        if (msgList == null) {
            return 0;
        }
        int msgBytes = 0;
        for (MessageExt msg : msgList) {
            // Sums the body lengths in bytes into an int; bodies of 100 and 250 bytes give 350.
            msgBytes += msg.getBody().length;
        }
        return msgBytes;
    }

    public static String getBrokerAddresses(List<MessageExt> msgList) {
        // uses the store host of the first message only
        if (msgList == null || msgList.size() == 0) {
            return "No msg detected";
        }
        // Every slash in the text form of the store host is removed.
        return msgList.get(0).getStoreHost().toString().replace("/", "");
    }

    /**
     * For each message, emits its START_DELIVER_TIME property as a number, or "None" when it is
     * absent or cannot be parsed, joined by commas. Messages with 5000, nothing and 7000 give
     * "5000,None,7000". A null list returns null, and so does a list in which no message carries a
     * usable value.
     */
    public static String getDeliverTimeDiffs(List<MessageExt> msgList) {
        if (msgList == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        boolean containsStartDeliverTime = false;
        for (MessageExt msg : msgList) {
            long  startDeliverTime = -1l;
            final Map<String, String> properties = msg.getProperties();
            if (properties.containsKey(RocketMqContext.START_DELIVER_TIME)) {
                String startDeliverTimeString = properties.get(RocketMqContext.START_DELIVER_TIME);
                // Only all-digit text is parsed. An empty value passes this check, but
                // Long.parseLong throws on it, as it does on digits too long for a long; both
                // cases are logged at FINE and the message stays None.
                if(startDeliverTimeString.matches("\\d*")) {
                    try {
                        startDeliverTime = Long.parseLong(startDeliverTimeString);
                    } catch (NumberFormatException ex) {
                        LogFactory.getLogger().log(Level.FINE, "Unexpected DeliverTime type.", ex);
                    }
                }
            }
            String toAppend = "None";
            // -1 marks "no value"; because only digits are accepted, a parsed value is never
            // negative, so it cannot collide with -1.
            if (startDeliverTime != -1l) {
                containsStartDeliverTime = true;
                toAppend = String.valueOf(startDeliverTime);
            }
            if (sb.length() == 0) {
                sb.append(toAppend);
            } else {
                sb.append(",").append(toAppend);
            }
            if (sb.length() >= TRUNCATE_LIMIT) {
                sb.append("...");
                break;
            }
        }
        // Returns null when no message had a value, even though the builder holds "None" entries;
        // an empty list also ends here with null.
        if (!containsStartDeliverTime) {
            return null;
        }
        return sb.toString();
    }

    public static int getReconsumeTimes(List<MessageExt> msgList) {
        if (msgList == null) {
            return 0;
        }
        int totalReconsumeTimes = 0;
        for (MessageExt msg : msgList) {
            int reconsumeTimes = msg.getReconsumeTimes();
            // Adds every message's count, so messages retried 1 and 3 times give 4.
            totalReconsumeTimes += reconsumeTimes;
        }
        return totalReconsumeTimes;
    }

    /**
     * Look at the current span event and set its traceId into the Producer Message, unless one is already set.
     * @param message the message to send
     */
    public static void setMsgTraceId(Message message) {
        if (message == null) {
            return;
        }
        // When no span event is returned, the message is left unchanged.
        SpanEvent spanEvent = TraceCollector.getSpanEvent();
        if (spanEvent != null) {
            Map<String, String> properties = message.getProperties();
            if(!properties.containsKey(RocketMqContext.RENDAREL_TRACEID)) {
                properties.put(RocketMqContext.RENDAREL_TRACEID, spanEvent.getTraceId());
            }
        }
    }

    /**
     * Obtain the TraceID stored in the properties of a message.
     * @param message the message
     * @return the traceId, or null
     */
    public static String getMsgTraceId(Message message) {
        if (message == null) {
            return null;
        }
        Map<String, String> properties = message.getProperties();
        if (properties.containsKey(RocketMqContext.RENDAREL_TRACEID)) {
            return properties.get(RocketMqContext.RENDAREL_TRACEID);
        }
        return null;
    }

    /**
     * Obtain the traceIds of the messages, joined by commas and truncated when too long. Support Batch Message Collection
     *
     * @param messageList the messages
     * @return null or the joined traceIds
     */
    public static String getMsgsTraceId(List<? extends Message> messageList) {
        if (messageList == null || messageList.size() == 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (Message message : messageList) {
            String traceId = getMsgTraceId(message);
            // Messages without a trace id are skipped and add no empty field; if none of them has
            // one, the result is null instead of an empty string.
            if (traceId != null) {
                if (builder.length() == 0) {
                    builder.append(traceId);
                } else {
                    builder.append(",").append(traceId);
                }
            }
            // The check runs after every message, so a skipped message leaves the length unchanged
            // and the loop goes on.
            if (builder.length() >= TRUNCATE_LIMIT) {
                builder.append("...");
                break;
            }
        }
        if (builder.length() == 0) {
            return null;
        }
        return builder.toString();
    }

    /**
     * Accepts Long values and widens Integer values; a missing key, a null value or any other
     * type, including Short or Double, yields 0.
     */
    public static long getLongValElseZero(MonitorDataRow row, String key) {
        Object val = row.get(key);
        if (val instanceof Long) {
            return (Long) val;
        } else if (val instanceof Integer) {
            return (Integer)val;
        }
        return 0l;
    }
}
