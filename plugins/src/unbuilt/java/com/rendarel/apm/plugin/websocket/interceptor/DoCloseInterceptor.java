/*
 * Counts a closed WebSocket session, with its close reason phrase, after each instrumented
 * WsSession.onClose call, keyed by the endpoint path from Utils.getRestUrl. Exceptions thrown by
 * onClose go to the exception aggregator.
 */
package com.rendarel.apm.plugin.websocket.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.plugin.websocket.collector.WebsocketCollector;

import javax.websocket.CloseReason;

import org.apache.tomcat.websocket.WsSession;

public class DoCloseInterceptor implements Interceptor {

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
            // The intercepted object is the session being closed.
            WsSession session = (WsSession) object;
            if (session != null) {
                // An empty reason is reported when the argument is not a CloseReason; the
                // instanceof test also covers null.
                String closeReason = "";
                if (args[0] != null && args[0] instanceof CloseReason) {
                    closeReason = ((CloseReason) args[0]).getReasonPhrase();
                }
                WebsocketCollector.closeSession(Utils.getRestUrl(session), closeReason);
            }
        }
    }

}
