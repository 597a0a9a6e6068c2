/*
 * Selects the Paho CommsCallback class, hooks its deliverMessage method with a delivery
 * interceptor, names its clientComms field, and adds the subscriber tag to the collector. The hook
 * is tied to the three-parameter deliverMessage signature: String, int and MqttMessage.
 */
package com.rendarel.apm.plugin.paho.mqttv3.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CommsCallbackListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();

        classes.add("org/eclipse/paho/client/mqttv3/internal/CommsCallback");

        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        List<String> args = new ArrayList<String>();

        // deliverMessage(String topicName, int messageId, MqttMessage message)
        args.add("java.lang.String");
        // int.class.getName() yields "int", so the primitive is given by its plain name rather
        // than as java.lang.Integer.
        args.add(int.class.getName());
        args.add("org.eclipse.paho.client.mqttv3.MqttMessage");

        // The interceptor is named only by a string, so the class name must match exactly.
        TransformerMethod deliverMessage = new TransformerMethod(
                "deliverMessage", args,
                "com.rendarel.apm.plugin.paho.mqttv3.interceptor.DeliverMessageInterceptor");
        list.add(deliverMessage);

        return list;
    }

    @Override
    public List<String> getFields() {
        // Names the same clientComms field as the ClientState listener.
        return Collections.singletonList("clientComms");
    }

    @Override
    public void addTag() {
        // Only this listener adds "PahoSubscriber"; the other three listeners add "PahoPublisher".
        CollectorManager.addTag("PahoSubscriber");
    }

}
