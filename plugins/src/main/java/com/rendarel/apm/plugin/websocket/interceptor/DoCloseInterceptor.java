/*
 * Reports WsSession closes to WebsocketCollector, and only while the collector is enabled. onStart
 * does nothing and returns null, and onError forwards the thrown exception. After the call,
 * onFinally reads the reason phrase from the first argument and sends it with the session's REST
 * URL.
 */
package com.rendarel.apm.plugin.websocket.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.plugin.websocket.collector.WebsocketCollector;

import javax.websocket.CloseReason;

import org.apache.tomcat.websocket.WsSession;

/**
 * Records the close of a WsSession (javax or jakarta CloseReason).
 */
public class DoCloseInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object obj, Object[] args, String className, String method) {
        return null;
    }

    @Override
    public void onError(Object obj, Object[] args, Throwable e,String className, String method) {
        if(WebsocketCollector.INSTANCE.isEnable()) {
            // 设置异常信息
            WebsocketCollector.exception(e);
        }
    }

    @Override
    public void onFinally(Object obj, Object[] args, Object result, String className, String method) {
        if(!WebsocketCollector.INSTANCE.isEnable()) {
        	return;
        }

        // 设置相关数据
		WsSession session = (WsSession) obj;
		if (session == null) {
			return;
		}
		String reason = "";
		// If the CloseReason is null, nothing is reported. If the argument is some other class,
		// the reason stays empty but the close is still reported.
		if (args[0] != null) {
			// The class is matched by its name before any cast, so each cast only runs on the
			// matching CloseReason type.
			if ("javax.websocket.CloseReason".equals(args[0].getClass().getName())) {
				reason = ((CloseReason)args[0]).getReasonPhrase();
			} else if ("jakarta.websocket.CloseReason".equals(args[0].getClass().getName())) {
				reason = ((jakarta.websocket.CloseReason)args[0]).getReasonPhrase();
			}
			WebsocketCollector.closeSession(Utils.getRestUrl(session), reason);
		}
    }

}
