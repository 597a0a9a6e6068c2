/*
 * Counts a created WebSocket session each time an instrumented WsSession constructor completes,
 * keyed by the endpoint path from Utils.getRestUrl; exceptions thrown by the constructor go to the
 * exception aggregator.
 */
package com.rendarel.apm.plugin.websocket.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.plugin.websocket.collector.WebsocketCollector;

import org.apache.tomcat.websocket.WsSession;

public class ConstructorInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return null;
    }

    @Override
    public void onError(Object object, Object[] args, Throwable t, String className, String methodName) {
        if (WebsocketCollector.INSTANCE.isEnable()) {
            WebsocketCollector.exception(t);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        if (WebsocketCollector.INSTANCE.isEnable()) {
            // The intercepted object is the newly constructed session itself.
            WsSession session = (WsSession) object;
            if (session != null) {
                WebsocketCollector.createSession(Utils.getRestUrl(session));
            }
        }
    }

}
