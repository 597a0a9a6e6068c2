/*
 * Tells the agent to instrument AMQConnection, linking three of its methods to the connection
 * interceptors: close failures, finishShutdown and start. The start and finishShutdown
 * interceptors share an isStarted attribute on the connection to keep the connection count
 * balanced. The listener also names one field and adds the RabbitMqCommon tag.
 */
package com.rendarel.apm.plugin.rabbitmq.common.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AMQConnectionListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        // The class is given in JVM internal form, with slashes instead of dots.
        set.add("com/rabbitmq/client/impl/AMQConnection");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();

        TransformerMethod tm;
        List<String> params;

        // close
        params = new ArrayList<String>();
        // These six types, listed in declaration order, select the close overload whose failures
        // ConnectionCloseInterceptor reports; primitives use Class.getName, which gives int and
        // boolean.
        params.add(int.class.getName()); // replyCode
        params.add("java.lang.String"); // replyText
        params.add(boolean.class.getName()); // initiatedByApplication
        params.add("java.lang.Throwable"); // cause
        params.add(int.class.getName()); // closeReason
        params.add(boolean.class.getName()); // notifyBroker
        tm = new TransformerMethod("close", params,
                "com.rendarel.apm.plugin.rabbitmq.common.interceptor.ConnectionCloseInterceptor");
        list.add(tm);

        // finishShutdown
        params = new ArrayList<String>();
        // The single ShutdownSignalException parameter is what ConnectionShutdownInterceptor reads
        // as args[0].
        params.add("com.rabbitmq.client.ShutdownSignalException"); // sse
        tm = new TransformerMethod("finishShutdown", params,
                "com.rendarel.apm.plugin.rabbitmq.common.interceptor.ConnectionShutdownInterceptor");
        list.add(tm);

        // start
        tm = new TransformerMethod("start", Collections.<String>emptyList(),
                "com.rendarel.apm.plugin.rabbitmq.common.interceptor.ConnectionOpenInterceptor");
        // start takes no parameters, so its hook is registered with an empty type list.
        list.add(tm);

        return list;
    }

    @Override
    public boolean hasAttribute() {
        // Returns true; the interceptors hooked here keep the isStarted flag on the target through
        // TransformAccessUtils' attribute map.
        return true;
    }

    @Override
    public List<String> getFields() {
        // Names one field of AMQConnection, _channelManager.
        return Arrays.asList("_channelManager");
    }

    @Override
    public void addTag() {
        // Every listener in this package adds the same RabbitMqCommon tag.
        CollectorManager.addTag("RabbitMqCommon");
    }
}
