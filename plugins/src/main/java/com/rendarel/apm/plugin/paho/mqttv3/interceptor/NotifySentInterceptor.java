/*
 * Completes, once notifySent returns, the send trace that CommsInternalSendInterceptor began. It
 * reads the map that was attached to the packet before it was sent. It finishes the span stored
 * there. For publish packets it also records the client id, topic and payload length, then closes
 * the collector entry. onError is empty, so failures inside notifySent itself are not reported.
 */
package com.rendarel.apm.plugin.paho.mqttv3.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mqtt.collector.PahoPublisherCollector;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;

import java.util.Map;

import org.eclipse.paho.client.mqttv3.internal.ClientComms;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPublish;

public class NotifySentInterceptor implements Interceptor {

    /**
     * 拦截方法 notifySent()
     *
     */
    @Override
    public Object[] onStart(Object target, Object[] args, String targetClassName, String targetMethodName) {
        return new Object[0];
    }

    @Override
    public void onError(Object target, Object[] args, Throwable throwable, String targetClassName, String targetMethodName) {
    }

    @Override
    public void onFinally(Object target, Object[] args, Object result, String targetClassName, String targetMethodName) {
        try {
            if (PahoPublisherCollector.INSTANCE.isEnable()) {
                // The ClientComms is taken from the first field the target exposes through
                // AttributeAccess.
                ClientComms comms = (ClientComms) ((AttributeAccess) target).getLopsFileds()[0];
                String clientId = comms.getClient().getClientId();

                Map<String, Object> spanInfo = (Map<String, Object>) ((TransformAccess) args[0]).getLopsAttribute();
                // This is the same span that CommsInternalSendInterceptor stored under
                // "spanEvent"; it is null when no span was started there.
                SpanEvent tracer = (SpanEvent) TransformAccessUtils.getFromLopsAttributeMap(args[0], "spanEvent");
                if (tracer != null) {
                    TraceCollector.onFinallySpanEvent(tracer);
                }
                if (args[0] instanceof MqttPublish) {
                    MqttPublish message = (MqttPublish) args[0];
                    PahoPublisherCollector.onSendPublishMsg(clientId,
                            message.getTopicName(), message.getPayloadLength());
                    // The collector entry is closed only after the sent message is counted, using
                    // the timing data saved in the packet's map.
                    PahoPublisherCollector.onSendFinallyAsync(spanInfo);
                }
            }
        } catch (Exception notifySentException) {
            LogFactory.getLogger().log(Level.SEVERE, "", notifySentException);
        }
    }
}
