/*
 * Names Californium's ServerMessageDeliverer class as an instrumentation target and binds its
 * deliverRequest method, taking one Exchange, to DeliverRequestInterceptor. That interceptor is
 * the entry point that starts the trace span and the per-request stats. With ExchangeListener it
 * brackets a server request: this side opens it and the sendResponse side closes it.
 */
package com.rendarel.apm.plugin.coapcalifornium.server;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Request callback when server receives Coap request 
 */
public class ServerMessageDelivererListener extends NamedListener
{

    @Override
    public Set<String> getClasses()
    {
        Set<String> set = new HashSet<String>();
        set.add("org/eclipse/californium/core/server/ServerMessageDeliverer");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod()
    {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        
        List<String> params = new ArrayList<String>();
        // The parameter is given as a dotted class name, while getClasses uses the slash-separated
        // internal form.
        params.add("org.eclipse.californium.core.network.Exchange");
        TransformerMethod deliverRequest = new TransformerMethod("deliverRequest", params,
                "com.rendarel.apm.plugin.coapcalifornium.server.interceptor.DeliverRequestInterceptor");
        list.add(deliverRequest);
        
        return list;
    }

    @Override
    public void addTag()
    {
    	CollectorManager.addTag("CoapServer");
    }
}
