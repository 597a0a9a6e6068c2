/*
 * Instruments Californium's Request class so the client side learns how each request ends. A
 * received response goes to the set-response interceptor. Timeout, cancel, reject and send-error
 * setters all go to one shared failure interceptor. It tags the same client collector as
 * CoapClientListener and overrides hasAttribute to return true.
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

public class RequestListener extends NamedListener {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.rendarel.apm.bootstrap.Listener#getClasses()
	 */
	public Set<String> getClasses() {
		Set<String> set = new HashSet<String>();

		set.add("org/eclipse/californium/core/coap/Request");
		return set;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.rendarel.apm.bootstrap.Listener#getTransformerMethod()
	 */
	public List<TransformerMethod> getTransformerMethod() {

		List<TransformerMethod> list = new ArrayList<TransformerMethod>();

		List<String> params = new ArrayList<String>();
		// setResponse is matched by its single Response parameter.
		params.add("org.eclipse.californium.core.coap.Response");
		TransformerMethod method1 = new TransformerMethod("setResponse",
				params,
				"com.rendarel.apm.plugin.coapcalifornium.client.interceptor.RequestSetResponseInterceptor");
        List<String> params1 = new ArrayList<String>();
        // boolean.class.getName() gives the primitive name "boolean"; params1 is reused by the
        // three setters that each take one boolean.
        params1.add(boolean.class.getName());
        TransformerMethod method2 = new TransformerMethod("setTimedOut",
                params1,
                "com.rendarel.apm.plugin.coapcalifornium.client.interceptor.RequestSendFailedInterceptor");
        TransformerMethod method3 = new TransformerMethod("setCanceled",
                params1,
                "com.rendarel.apm.plugin.coapcalifornium.client.interceptor.RequestSendFailedInterceptor");
        TransformerMethod method4 = new TransformerMethod("setRejected",
                params1,
                "com.rendarel.apm.plugin.coapcalifornium.client.interceptor.RequestSendFailedInterceptor");
        List<String> params2 = new ArrayList<String>();
        // Throwable.class.getName() gives "java.lang.Throwable", the declared parameter type of
        // setSendError.
        params2.add(Throwable.class.getName());
        TransformerMethod method5 = new TransformerMethod("setSendError",
                params2,
                "com.rendarel.apm.plugin.coapcalifornium.client.interceptor.RequestSendFailedInterceptor");
		list.add(method1);
		list.add(method2);
		list.add(method3);
		list.add(method4);
		list.add(method5);
		return list;
	}

	/**
	 * 
	 * 在加载class后的回调
	 */
	public void addTag() {
		CollectorManager.addTag(CollectorNames.COAP_CALIFORNIUM_CLIENT);

	}
	
	@Override
	public boolean hasAttribute(){
		// Overrides NamedListener to return true for Request; CoapClientListener does not override
		// it.
		return true;
	}
}
