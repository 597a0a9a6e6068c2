/*
 * Selects the Paho ClientComms class for instrumentation, routes its internalSend method to a send
 * interceptor, and adds a publisher tag to the collector. Each override covers one part: which
 * class, which method with which parameter types, and which tag.
 */
package com.rendarel.apm.plugin.paho.mqttv3.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClientCommsListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();

        // Target classes are given in slash-separated internal form, unlike the dotted parameter
        // type names below.
        classes.add("org/eclipse/paho/client/mqttv3/internal/ClientComms");

        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        List<String> args = new ArrayList<String>();

        // internalSend(MqttWireMessage pakageOut, MqttToken token)
        args.add("org.eclipse.paho.client.mqttv3.internal.wire.MqttWireMessage");
        // Parameter types are listed in declaration order, mirroring internalSend(MqttWireMessage,
        // MqttToken), so the order matters.
        args.add("org.eclipse.paho.client.mqttv3.MqttToken");

        // The interceptor is named by a string, so the compiler does not check that the class
        // exists or has this exact name.
        TransformerMethod internalSend = new TransformerMethod("internalSend", args,
                "com.rendarel.apm.plugin.paho.mqttv3.interceptor.CommsInternalSendInterceptor");

        list.add(internalSend);

        return list;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("PahoPublisher");
    }

}
