/*
 * Selects the Paho ClientState class, hooks its notifySent and notifyReceivedMsg methods with
 * separate interceptors, names its clientComms field, and adds a publisher tag to the collector.
 * Both hooks describe a method that takes a single MqttWireMessage parameter.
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

public class ClientStateListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();

        classes.add("org/eclipse/paho/client/mqttv3/internal/ClientState");

        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // This one list instance is passed to both TransformerMethod objects, so adding to it
        // later would change the signature of both hooks.
        List<String> args = new ArrayList<String>();

        // notifySent(MqttWireMessage message)
        args.add("org.eclipse.paho.client.mqttv3.internal.wire.MqttWireMessage");

        TransformerMethod notifySent = new TransformerMethod(
                "notifySent", args,
                "com.rendarel.apm.plugin.paho.mqttv3.interceptor.NotifySentInterceptor");

        // Reuses the same args as notifySent, so this hook is described as taking a single
        // MqttWireMessage parameter.
        TransformerMethod notifyReceivedMsg = new TransformerMethod(
                "notifyReceivedMsg", args,
                "com.rendarel.apm.plugin.paho.mqttv3.interceptor.NotifyReceivedMsgInterceptor");

        list.add(notifySent);
        list.add(notifyReceivedMsg);
        return list;
    }

    @Override
    public List<String> getFields() {
        // Returns an immutable one-element list, so callers cannot add to it.
        return Collections.singletonList("clientComms");
    }

    @Override
    public void addTag() {
        // This tag is "PahoPublisher" even though this listener also hooks the receive-side
        // notifyReceivedMsg method.
        CollectorManager.addTag("PahoPublisher");
    }

}
