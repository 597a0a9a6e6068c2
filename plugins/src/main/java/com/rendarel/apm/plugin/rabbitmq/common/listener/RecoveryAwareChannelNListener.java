/*
 * Tells the agent to instrument RecoveryAwareChannelN, hooking only its basicAck, basicReject and
 * basicNack methods. They use the same parameter lists and interceptor class names that
 * ChannelListener gives for ChannelN, so acknowledgements on this class are reported through the
 * same consumer interceptors. Unlike ChannelListener, it hooks no open, close or shutdown method
 * and names no fields.
 */
package com.rendarel.apm.plugin.rabbitmq.common.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecoveryAwareChannelNListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        // The class name is in JVM internal form, with its recovery subpackage written with
        // slashes.
        set.add("com/rabbitmq/client/impl/recovery/RecoveryAwareChannelN");
        return set;
    }
    
    @Override
    public List<TransformerMethod> getTransformerMethod() {
        // Three entries are built, one per acknowledgement method, each with a fresh parameter
        // list.
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();

        TransformerMethod tm;
        List<String> params;
       
        // basicAck
        params = new ArrayList<String>();
        params.add(long.class.getName()); // deliveryTag
        params.add(boolean.class.getName()); // multiple
        tm = new TransformerMethod("basicAck", params,
                "com.rendarel.apm.plugin.rabbitmq.consumer.interceptor.BasicAckInterceptor");
        list.add(tm);

        // basicReject
        params = new ArrayList<String>();
        params.add(long.class.getName()); // deliveryTag
        params.add(boolean.class.getName()); // requeue
        tm = new TransformerMethod("basicReject", params,
                "com.rendarel.apm.plugin.rabbitmq.consumer.interceptor.BasicRejectInterceptor");
        list.add(tm);

        // basicNack
        params = new ArrayList<String>();
        params.add(long.class.getName()); // deliveryTag
        params.add(boolean.class.getName()); // multiple
        params.add(boolean.class.getName()); // requeue
        tm = new TransformerMethod("basicNack", params,
                "com.rendarel.apm.plugin.rabbitmq.consumer.interceptor.BasicNackInterceptor");
        // No lifecycle hooks are added, so channel counting here relies on the ChannelN hooks
        // alone.
        list.add(tm);

        return list;
    }

    @Override
    public boolean hasAttribute() {
        // Returns true, the same as the other ChannelN and AMQConnection listeners.
        return true;
    }
    
    @Override
    public void addTag() {
        // Adds the RabbitMqCommon tag shared by every listener in this package.
        CollectorManager.addTag("RabbitMqCommon");
    }
}
