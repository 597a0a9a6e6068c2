/*
 * Declares what to instrument in Tomcat's WsSession class: the class set, the intercepted methods
 * and the interceptor class handling each, a tag and a field name. Every getter builds and returns
 * a new collection on each call.
 */
package com.rendarel.apm.plugin.websocket;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Instruments Tomcat's WsSession: session close and construction.
 */
public class WsSessionListener extends NamedListener {

    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("org/apache/tomcat/websocket/WsSession");
        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {

        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
		// There is one onClose entry per CloseReason package, javax and jakarta, and both go to
		// the same DoCloseInterceptor.
		TransformerMethod method = new TransformerMethod("onClose", Arrays.asList("javax.websocket.CloseReason"),
				"com.rendarel.apm.plugin.websocket.interceptor.DoCloseInterceptor");
		list.add(method);
		method = new TransformerMethod("onClose", Arrays.asList("jakarta.websocket.CloseReason"),
				"com.rendarel.apm.plugin.websocket.interceptor.DoCloseInterceptor");
		list.add(method);
		// Unlike the onClose entries, the constructor entry passes a null parameter list and an
		// extra true flag.
		method = new TransformerMethod("constructor", null,
				"com.rendarel.apm.plugin.websocket.interceptor.ConstructorInterceptor", true);
		list.add(method);
        return list;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Websocket");
    }
    
    @Override
    public List<String> getFields() {
    	// Arrays.asList gives a fixed-size list, so callers cannot add field names to it.
    	return Arrays.asList("userProperties");
    }

}
