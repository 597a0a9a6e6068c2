/*
 * Names the Californium Exchange class, in slash-separated internal form, as an instrumentation
 * target. Its sendResponse method taking one Response is bound to ExchangeSendResponseInterceptor,
 * which sets the outgoing env-id option and then closes the request's stats and span. It adds the
 * same "CoapServer" tag as ServerMessageDelivererListener.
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
 * Response callback when server receives Coap request  
 */
public class ExchangeListener extends NamedListener
{

    @Override
    public Set<String> getClasses()
    {
        Set<String> set = new HashSet<String>();
        set.add("org/eclipse/californium/core/network/Exchange");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod()
    {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        
        List<String> params = new ArrayList<String>();
        params.add("org.eclipse.californium.core.coap.Response");
        TransformerMethod sendResponse = new TransformerMethod("sendResponse", params,
                "com.rendarel.apm.plugin.coapcalifornium.server.interceptor.ExchangeSendResponseInterceptor");
        list.add(sendResponse);

        return list;
    }

    @Override
    public void addTag()
    {
    	CollectorManager.addTag("CoapServer");
    }

	/**
	 * hasAttribute returns true here, while ServerMessageDelivererListener keeps the NamedListener
	 * default.
	 */
	@Override
	public boolean hasAttribute() {
		return true;
	}

}
