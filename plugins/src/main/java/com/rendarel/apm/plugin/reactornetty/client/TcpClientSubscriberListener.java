/*
 * Registers the nested TcpClientSubscriber class inside HttpClientConnect$MonoHttpConnect and
 * sends onError(Throwable) to TcpClientSubscriberInterceptor. The sink field is exposed so that
 * interceptor can reach the subscriber's sink when a connection error is reported.
 */
package com.rendarel.apm.plugin.reactornetty.client;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * TcpClientSubscriber
 */
public class TcpClientSubscriberListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        // The two $ separators spell out two levels of nesting in binary-name form.
        classes.add("reactor/netty/http/client/HttpClientConnect$MonoHttpConnect$TcpClientSubscriber");
        return classes;
    }


    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> transformerMethods = new ArrayList<TransformerMethod>();
        List<String> params = new ArrayList<String>();
        // Only the single Throwable overload is targeted.
        params.add("java.lang.Throwable");
        TransformerMethod transformerMethod = new TransformerMethod("onError", params,
                "com.rendarel.apm.plugin.reactornetty.client.interceptor.TcpClientSubscriberInterceptor");
        transformerMethods.add(transformerMethod);
        return transformerMethods;
    }


    @Override
    public List<String> getFields() {
        return Arrays.asList("sink");
    }


}
