/*
 * Names ChannelManager to the agent for its _channelMap field only, with no methods hooked, and
 * adds the RabbitMqCommon tag.
 */
package com.rendarel.apm.plugin.rabbitmq.common.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChannelManagerListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("com/rabbitmq/client/impl/ChannelManager");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        // No methods are instrumented, so no interceptor ever runs for this class.
        return Collections.emptyList();
    }

    @Override
    public List<String> getFields() {
        // The single field given for ChannelManager is _channelMap.
        return Arrays.asList("_channelMap");
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("RabbitMqCommon");
    }
}
