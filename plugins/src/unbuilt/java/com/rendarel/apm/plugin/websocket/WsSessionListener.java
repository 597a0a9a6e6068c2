/*
 * Instruments Tomcat's WsSession: its constructor is routed to ConstructorInterceptor to count
 * opened sessions, and onClose(CloseReason) to DoCloseInterceptor to count closed ones. It also
 * exposes the session's userProperties, which Utils.getRestUrl reads to find the endpoint path.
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

public class WsSessionListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("org/apache/tomcat/websocket/WsSession");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> result = new ArrayList<TransformerMethod>();

        // DoCloseInterceptor reads args[0] as the CloseReason, relying on this single-parameter
        // signature.
        TransformerMethod doClose= new TransformerMethod("onClose",
                Arrays.asList((String)"javax.websocket.CloseReason"),
                "com.rendarel.apm.plugin.websocket.interceptor.DoCloseInterceptor");
        result.add(doClose);

        TransformerMethod constructor= new TransformerMethod("constructor",
                null,
                "com.rendarel.apm.plugin.websocket.interceptor.ConstructorInterceptor",true);
        result.add(constructor);

        return result;
    }

    @Override
    public void addTag(){
        // Adds the tag Websocket, the same text as CollectorNames.COLLECTOR_WS.
        CollectorManager.addTag("Websocket");
    }

    /**
     * Utils.getRestUrl casts element 0 to a Map, so this must stay the first entry.
     */
    public List<String> getFields(){
        return Arrays.asList(
                "userProperties");
    }

}
