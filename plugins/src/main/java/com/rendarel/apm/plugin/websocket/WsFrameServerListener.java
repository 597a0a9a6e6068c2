/*
 * Tells the agent to instrument Tomcat's WsFrameBase so that its text and binary send methods run
 * through SendMessageInterceptor, and names the instance fields exposed to that interceptor. The
 * interceptor reads those fields by position, taking the session from the first and the pending
 * text buffer from the second.
 */
package com.rendarel.apm.plugin.websocket;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WsFrameServerListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("org/apache/tomcat/websocket/WsFrameBase");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> result = new ArrayList<TransformerMethod>();

        // Selected by method name and parameter type list, here a single boolean.
        TransformerMethod sendMessageText= new TransformerMethod("sendMessageText",
                Arrays.asList((String)boolean.class.getName()),
                "com.rendarel.apm.plugin.websocket.interceptor.SendMessageInterceptor");
        result.add(sendMessageText);

        // The ByteBuffer in first position is what the interceptor reads from args[0] and measures
        // as traffic for binary sends.
        TransformerMethod sendMessageBinary= new TransformerMethod("sendMessageBinary",
                Arrays.asList((String)"java.nio.ByteBuffer",boolean.class.getName()),
                "com.rendarel.apm.plugin.websocket.interceptor.SendMessageInterceptor");
        result.add(sendMessageBinary);

        return result;
    }

    /**
     * SendMessageInterceptor casts element 0 to WsSession and element 1 to CharBuffer, so
     * reordering this list breaks those casts.
     */
    public List<String> getFields(){
        return Arrays.asList("wsSession", "messageBufferText");
    }
}
