/*
 * Selects the Paho MqttWireMessage class without hooking any of its methods. The listener reports
 * true from hasAttribute and adds the publisher tag to the collector.
 */
package com.rendarel.apm.plugin.paho.mqttv3.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MqttWireMessageListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();

        classes.add("org/eclipse/paho/client/mqttv3/internal/wire/MqttWireMessage");

        return classes;
    }

    @Override
    public boolean hasAttribute() {
        // Unconditionally true for this class.
        return true;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        // Returns an empty, immutable list, so none of this class's methods get an interceptor.
        return Collections.emptyList();
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("PahoPublisher");
    }

}
