/*
 * Tells the agent which Californium client class to transform and which of its methods get
 * interceptors. The send method taking a Request and an Endpoint goes to the send interceptor. The
 * synchronous and asynchronous execution paths share one execute interceptor. addTag adds the
 * client collector name to CollectorManager.
 */
package com.rendarel.apm.plugin.coapcalifornium.client;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.plugin.coapcalifornium.CollectorNames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CoapClientListener extends NamedListener {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.rendarel.apm.bootstrap.Listener#getClasses()
	 */
	public Set<String> getClasses() {
		Set<String> set = new HashSet<String>();
		// The class name uses internal slash form, while the parameter types below use dotted
		// names.
		set.add("org/eclipse/californium/core/CoapClient");
		return set;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.rendarel.apm.bootstrap.Listener#getTransformerMethod()
	 */
	public List<TransformerMethod> getTransformerMethod() {

		List<TransformerMethod> list = new ArrayList<TransformerMethod>();

		/* add listener method for send */
		List<String> params = new ArrayList<String>();

		// send is targeted by name together with this parameter list, Request then Endpoint.
		params.add("org.eclipse.californium.core.coap.Request");
		params.add("org.eclipse.californium.core.network.Endpoint");
		TransformerMethod method = new TransformerMethod("send",
				params,
				"com.rendarel.apm.plugin.coapcalifornium.client.interceptor.CoapClientSendInterceptor");
		list.add(method);
		
		List<String> params2 = new ArrayList<String>();
		params2.add("org.eclipse.californium.core.coap.Request");
		params2.add("org.eclipse.californium.core.network.Endpoint");
		TransformerMethod method2= new TransformerMethod("synchronous",
				params2,
				"com.rendarel.apm.plugin.coapcalifornium.client.interceptor.CoapClientExecuteInterceptor");
		
		list.add(method2);		
		
		List<String> params3 = new ArrayList<String>();
		params3.add("org.eclipse.californium.core.coap.Request");
		params3.add("org.eclipse.californium.core.CoapHandler");
		// The asynchronous path takes a CoapHandler instead of an Endpoint but goes to the same
		// interceptor as synchronous.
		TransformerMethod method3=new TransformerMethod("asynchronous",params3,
				"com.rendarel.apm.plugin.coapcalifornium.client.interceptor.CoapClientExecuteInterceptor");
		list.add(method3);
		
		return list;
	}

	/**
	 * 
	 * 在加载class后的回调
	 */
	public void addTag() {
		// Same tag as RequestListener adds, so both listeners feed the client collector name.
		CollectorManager.addTag(CollectorNames.COAP_CALIFORNIUM_CLIENT);

	}


}
