/*
 * Static helpers in three groups. One counts unacked deliveries by walking channels found through
 * RabbitConnectionHolder and RabbitChannelHolder; these counts see only what the holders currently
 * contain, so connections or channels refused by their caps are left out. One carries a trace id
 * from publisher to consumer in a message header. One merges values between MonitorDataRow
 * objects, writing into the new rows and leaving the old row unchanged.
 */
package com.rendarel.apm.plugin.rabbitmq;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.impl.AMQConnection;
import com.rabbitmq.client.impl.ChannelManager;
import com.rabbitmq.client.impl.ChannelN;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class RabbitMqUtils {

    /**
     * Joins the tag and the consumer's runtime class name with a slash, e.g. tag t1 with class a.B
     * gives t1/a.B.
     */
    public static String generateConsumerId(String consumerTag, Consumer consumer) {
        return consumerTag + "/" + consumer.getClass().getName();
    }

    public static int getUnackedMsgCountByConnUrl(String connectionUrl) {
        int unackedMsgCount = 0;

        Set<AMQConnection> connectionSet = RabbitConnectionHolder.CONNECTION_HOLDER.get(connectionUrl);
        if (connectionSet != null) {
            for (AMQConnection connection : connectionSet) {
                // Takes the first element of each connection's field array as its ChannelManager,
                // and that manager's first element as its map from channel number to ChannelN.
                // Every channel of every connection stored under the key is then summed.
                ChannelManager channelManager = (ChannelManager)((AttributeAccess)connection).getLopsFileds()[0];
                Map<Integer, ChannelN> channelNMap = (Map<Integer, ChannelN>)((AttributeAccess)channelManager).getLopsFileds()[0];
                for (ChannelN channelN : channelNMap.values()) {
                    unackedMsgCount += getUnackedMsgCountByChannel(channelN);
                }
            }
        }
        return unackedMsgCount;
    }

    public static int getUnackedMsgCountByConsumerId(String consumerIdentifier) {
        int unackedMsgCount = 0;

        // Only channels registered under this exact identifier are summed, and an unknown
        // identifier yields 0.
        Set<ChannelN> channelSet = RabbitChannelHolder.CHANNEL_HOLDER.get(consumerIdentifier);
        if (channelSet != null) {
            for (ChannelN channel : channelSet) {
                unackedMsgCount += getUnackedMsgCountByChannel(channel);
            }
        }
        return unackedMsgCount;
    }

    public static long getUnackedMsgCountByChannel(ChannelN channel) {
        int res = 0;
        // The count is the size of the tag set stored on the channel, or 0 when none is stored.
        Set<Long> unackedMsgs = (Set<Long>) TransformAccessUtils.getFromLopsAttributeMap(channel,
                RabbitMqContext.SET_UNACK_TAGS);
        if (unackedMsgs != null) {
            res = unackedMsgs.size();
        }
        return res;
    }

    public static AMQP.BasicProperties propertiesWithLubanAttr(AMQP.BasicProperties properties, String traceId) {
        if (properties != null) {
            Map<String, Object> headers = properties.getHeaders();
            Map<String, Object> newHeaders;
            if (headers != null) {
                // Copies the headers so the caller's map is not changed, then adds the trace id,
                // replacing any earlier value under the same key.
                newHeaders = new HashMap<String, Object>(headers);
            } else {
                newHeaders = new HashMap<String, Object>();
            }
            newHeaders.put(RabbitMqContext.RENDAREL_TRACEID, traceId);
            // Rebuilds the properties from all fourteen fields with only the headers swapped, so
            // the caller gets a new object.
            properties = new AMQP.BasicProperties(properties.getContentType(), properties.getContentEncoding(),
                    newHeaders,
                    properties.getDeliveryMode(), properties.getPriority(), properties.getCorrelationId(),
                    properties.getReplyTo(),
                    properties.getExpiration(), properties.getMessageId(), properties.getTimestamp(),
                    properties.getType(),
                    properties.getUserId(), properties.getAppId(), properties.getClusterId());
        } else {
            Map<String, Object> headers = new HashMap<String, Object>();
            headers.put(RabbitMqContext.RENDAREL_TRACEID, traceId);
            // Without properties, the result carries the trace id header and nothing else.
            properties = new AMQP.BasicProperties.Builder().headers(headers).build();
        }
        return properties;
    }

    public static void addRendaRelAttr(SpanEvent spanEvent, AMQP.BasicProperties properties) {
        if (spanEvent == null || properties == null) {
            return;
        }
        Map<String, Object> headers = properties.getHeaders();
        if (headers != null) {
            // A missing header map or header leaves the span untouched; a value that is present is
            // turned into text with toString.
            Object traceIdOfProducer = headers.get(RabbitMqContext.RENDAREL_TRACEID);
            if (traceIdOfProducer != null) {

                spanEvent.addTag(RabbitMqContext.PRODUCE_TRACEID, traceIdOfProducer.toString());
            }
        }
    }

    /**
     * 累积key对应的值并将结果给到key对应的值
     */
    public static void accumulateCount(MonitorDataRow oldRow, String key, MonitorDataRow... newRows) {
        Long oldCount = (Long) oldRow.get(key);
        if (oldCount == null) {
            oldCount = 0L;
        }

        for (MonitorDataRow newRow : newRows) {
            Long newCount = (Long) newRow.get(key);
            if (newCount == null) {
                newCount = 0L;
            }
            // Each new row gets its own value plus the old one, with missing values counted as 0:
            // old 5 and new 3 give 8, old 5 and no value give 5.
            newRow.put(key, newCount + oldCount);
        }
    }

    /**
     * 取最大值，返回oldRow中的值是否不小于newRow中的值
     */
    public static boolean setMax(MonitorDataRow oldRow, String key, MonitorDataRow newRow) {
        Long oldCount = (Long) oldRow.get(key);
        if (oldCount == null) {
            oldCount = 0L;
        }

        Long newCount = (Long) newRow.get(key);
        if (newCount == null) {
            newCount = 0L;
        }
        // Old 7 and new 4 store 7 and return true; old 4 and new 7 store 7 and return false; a tie
        // returns true.
        newRow.put(key, Math.max(oldCount.longValue(), newCount.longValue()));
        return oldCount >= newCount;
    }

    /**
     * 取最大值
     */
    public static void setMax(MonitorDataRow oldRow, String key, MonitorDataRow... newRows) {
        Long oldCount = (Long) oldRow.get(key);
        if (oldCount == null) {
            oldCount = 0L;
        }
        for (MonitorDataRow newRow : newRows) {
            Long newCount = (Long) newRow.get(key);
            if (newCount == null) {
                newCount = 0L;
            }
            newRow.put(key, Math.max(oldCount.longValue(), newCount.longValue()));
        }
    }


    /**
     * 用oldRow中key对应的value值填充newRows中key对应的值
     */
    public static void setStringValIfNull(MonitorDataRow oldRow, String key, MonitorDataRow... newRows) {
        String strVal = (String) oldRow.get(key);
        if (strVal != null) {
            for (MonitorDataRow newRow : newRows) {
                // Overwrites any value the new row already has. When the old row lacks the key,
                // the new rows are not touched.
                newRow.put(key, strVal);
            }
        }
    }

    public void accumulateCount(MonitorDataRow row, String[] keys, MonitorDataRow[] rows) {
        // Applies the single-key merge for each key in order, always to the same rows.
        for (String key:keys) {
            accumulateCount(row, key, rows);
        }
    }

    public void setMax(MonitorDataRow row, String[] keys, MonitorDataRow[] rows) {
        for (String key:keys) {
            setMax(row, key, rows);
        }
    }

    /**
     * 用oldRow中key对应的value值填充newRows中key对应的值
     */
    public static void setStringValIfNull(MonitorDataRow oldRow, String[] keys, MonitorDataRow[] newRows) {
        for (String key:keys) {
            String strVal = (String) oldRow.get(key);
            if (strVal != null) {
                for (MonitorDataRow newRow : newRows) {
                    // Unlike the single-key version, fills a key only when the new row does not
                    // already contain it.
                    if (!newRow.containsKey(key)) {
                        newRow.put(key, strVal);
                    }
                }
            }
        }
    }
}
