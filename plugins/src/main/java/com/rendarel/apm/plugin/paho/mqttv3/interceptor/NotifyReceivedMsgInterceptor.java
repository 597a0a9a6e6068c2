/*
 * Counts inbound publish messages once notifyReceivedMsg returns. Nothing is done on entry, and
 * errors from the call are passed to the subscriber collector's exception count. On exit the
 * client id is read from the ClientComms held in the target's first exposed field. For a publish
 * packet the client id, topic and payload length are reported. Other packet types are ignored.
 */
package com.rendarel.apm.plugin.paho.mqttv3.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mqtt.collector.PahoSubscriberCollector;

import org.eclipse.paho.client.mqttv3.internal.ClientComms;
import org.eclipse.paho.client.mqttv3.internal.wire.MqttPublish;

public class NotifyReceivedMsgInterceptor implements Interceptor {

    /**
     * 拦截方法 notifyReceivedMsg()
     *
     */
    @Override
    public Object[] onStart(Object target, Object[] args, String targetClassName, String targetMethodName) {
        return new Object[0];
    }

    @Override
    public void onError(Object target, Object[] args, Throwable throwable, String targetClassName, String targetMethodName) {
        try {
            if (PahoSubscriberCollector.INSTANCE.isEnable()) {
                PahoSubscriberCollector.onException(throwable);
            }
        } catch (Exception notifyReceivedMsgException) {
            LogFactory.getLogger().log(Level.SEVERE, "", notifyReceivedMsgException);
        }
    }

    @Override
    public void onFinally(Object target, Object[] args, Object result, String targetClassName, String targetMethodName) {
        try {
            if (PahoSubscriberCollector.INSTANCE.isEnable()) {
                // The ClientComms comes from the first field the target exposes through
                // AttributeAccess, not from the arguments.
                ClientComms comms = (ClientComms) ((AttributeAccess) target).getLopsFileds()[0];
                String clientId = comms.getClient().getClientId();

                // Only publish packets carry a topic and payload, so other received packets add
                // nothing to the count.
                if (args[0] instanceof MqttPublish) {
                    // 消息发布
                    MqttPublish message = (MqttPublish) args[0];
                    PahoSubscriberCollector.onReceivePublishMsg(clientId,
                            message.getTopicName(), message.getPayloadLength());
                }
            }
        } catch (Exception notifyReceivedMsgException) {
            // Failures here are logged and swallowed so they cannot disturb the client's receive
            // path.
            LogFactory.getLogger().log(Level.SEVERE, "", notifyReceivedMsgException);
        }
    }
}
