/*
 * Starts the trace for each MQTT packet that goes through internalSend and hands it on to later
 * hooks. onStart opens a span on the current thread and tags it. For publish packets it also
 * starts a collector entry keyed by server URI and topic. Both are kept in a map attached to the
 * packet itself, under "spanEvent" for the span. This class's onError reads that map back to mark
 * the failure and end the publish entry. NotifySentInterceptor reads the same map to finish the
 * span once the packet is sent. onFinally closes the thread's span, but sends it from here only
 * when it carries an error.
 */
package com.rendarel.apm.plugin.paho.mqttv3.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mqtt.MqttContext;
import com.rendarel.apm.bootstrap.plugin.mqtt.collector.PahoPublisherCollector;
import com.rendarel.apm.bootstrap.plugin.mqtt.collector.PahoSubscriberCollector;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.paho.mqttv3.PahoMqttV3Utils;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPublish;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttWireMessage;

public class CommsInternalSendInterceptor implements Interceptor {

    /**
     * Both collectors get the Paho client jar version, read from the protection domain of
     * MqttClient, once each time this interceptor is constructed.
     */
    public CommsInternalSendInterceptor() {
        PahoPublisherCollector.setVersion(Util.getJarVersionFromProtectionDomain(MqttClient.class.getProtectionDomain()));
        PahoSubscriberCollector.setVersion(Util.getJarVersionFromProtectionDomain(MqttClient.class.getProtectionDomain()));
    }

    /**
     * 拦截方法 internalSend()
     *
     */
    @Override
    public Object[] onStart(Object target, Object[] args, String targetClassName, String targetMethodName) {
        try {
            if (PahoPublisherCollector.INSTANCE.isEnable()) {
                ClientComms comms = (ClientComms) target;// 'this'

                // The first argument of internalSend is the wire packet about to be sent, whatever
                // its type.
                MqttWireMessage mqttMsg = (MqttWireMessage) args[0];
                String serverUri = comms.getClient().getServerURI();
                String messageType = MqttContext.getMessageType(mqttMsg.getType());
                String clientId = comms.getClient().getClientId();

                int messageId = mqttMsg.getMessageId();

                // spanEvent
                SpanEvent tracer = TraceCollector.onStart(targetClassName, targetMethodName,
                        "PahoPublisher");
                // The span is null when the trace collector did not start one, and then no tags
                // are added; the null is still stored below.
                if (tracer != null) {
                    tracer.addTag("Server Uri", serverUri);
                    tracer.addTag("Message Type", messageType);
                    tracer.addTag("Client Id", clientId);
                    tracer.addTag("Message Id", String.valueOf(messageId));

                    if (mqttMsg instanceof MqttPublish) {
                        PahoMqttV3Utils.addTag(tracer, (MqttPublish) mqttMsg);
                    }
                }
                // Only publish packets get a collector entry, keyed as serverUri + "@" + topic, so
                // URI U and topic a/b give "U@a/b"; for other packets the map starts out null.
                Map<String, Object> span = null;
                if (mqttMsg instanceof MqttPublish) {
                    span = PahoPublisherCollector.onSendStartAsync(serverUri + "@" + ((MqttPublish) mqttMsg).getTopicName());
                }
                // store to mqtt msg
                if (span == null) {
                    // A new map is made for non-publish packets, or when the collector gives back
                    // null, so every packet carries a map for onError and NotifySentInterceptor to
                    // read.
                    span = new HashMap<String, Object>();
                }
                span.put("spanEvent", tracer);
                ((TransformAccess) mqttMsg).setLopsAttribute(span);
            }
        } catch (Exception internalSendException) {
            // Any failure in the monitoring code is logged and swallowed, so it never breaks the
            // client's send.
            LogFactory.getLogger().log(Level.SEVERE, "", internalSendException);
        }
        return new Object[0];
    }

    @Override
    public void onError(Object target, Object[] args, Throwable throwable, String targetClassName, String targetMethodName) {
        try {
            if (PahoPublisherCollector.INSTANCE.isEnable()) {
                MqttWireMessage mqttMsg = (MqttWireMessage) args[0];
                // This is the map that onStart attached to this same packet, which holds the span
                // and, for publishes, the collector's timing data.
                Map<String, Object> spanInfo = (Map<String, Object>) ((TransformAccess) args[0]).getLopsAttribute();
                SpanEvent tracer = (SpanEvent) spanInfo.get("spanEvent");

                // Every packet type got a span in onStart, which onFinally sends when it has an error.
                TraceCollector.onError(tracer, throwable);
                // Only publish messages were given a collector span in onStart, so error counting
                // is limited to them.
                if (mqttMsg instanceof MqttPublish) {
                    PahoPublisherCollector.onSendErrorAsync(spanInfo);
                    // a message that failed to go out is never notified as sent: it ends here
                    PahoPublisherCollector.onSendFinallyAsync(spanInfo);
                    PahoPublisherCollector.onException(throwable);
                }
            }
        } catch (Exception internalSendException) {
            LogFactory.getLogger().log(Level.SEVERE, "", internalSendException);
        }
    }

    @Override
    public void onFinally(Object target, Object[] args, Object result, String targetClassName, String targetMethodName) {
        try {
            if (PahoPublisherCollector.INSTANCE.isEnable()) {
                // Every packet type got a span in onStart; notifySent reports it once the packet is sent,
                // and a packet that failed to go out is reported here.
                SpanEvent tracer = TraceCollector.onFinally(false);
                // A span without an error is not sent here; NotifySentInterceptor finishes it from
                // the packet's map after the send completes.
                if (tracer != null && tracer.getHasError()) {
                    TraceCollector.sendSpanEvent(tracer);
                }
            }
        } catch (Exception internalSendException) {
            LogFactory.getLogger().log(Level.SEVERE, "", internalSendException);
        }
    }
}
