/*
 * Finishes a failed confirmable client request after one of its state setters runs. It reads the
 * span and collector context that the send interceptor stored on the request, records a failed
 * response in stats and status, and closes the span as an error with a status text. The context is
 * removed as it is read, so a request that passes through several failure setters is counted once.
 */
package com.rendarel.apm.plugin.coapcalifornium.client.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.coapcalifornium.CoapUtils;
import com.rendarel.apm.plugin.coapcalifornium.client.collector.CoapClientCollector;
import com.rendarel.apm.plugin.coapcalifornium.stats.CoapStats;

import java.util.List;
import java.util.Map;

import org.eclipse.californium.core.coap.CoAP;
import org.eclipse.californium.core.coap.Option;
import org.eclipse.californium.core.coap.OptionSet;
import org.eclipse.californium.core.coap.Request;
import org.eclipse.californium.core.coap.Response;

public class RequestSendFailedInterceptor implements Interceptor {

	public Object[] onStart(Object target, Object[] args, String clazzName, String methodName) {
		return new Object[] {};
	}

	public void onError(Object target, Object[] args, Throwable e, String clazzName, String methodName) {

	}

	public void onFinally(Object target, Object[] args, Object result, String clazzName, String methodName) {
		try {
			// target is the request whose setter was called.
			if (!CoapClientCollector.INSTANCE.isEnable() || !(target instanceof Request)) {
				return;
			}
			Request request = (Request) target;
			// 非Confirmable消息类型在发送拦截器的onFinally中处理
			if (request.getType() == CoAP.Type.NON) {
				return;
			}
			SpanEvent spanEvent = (SpanEvent) CoapUtils.getFromLopsAttribute(target, "spanEvent");
			// a failed request is finished once: a request that timed out or was rejected is canceled after
			Map<String, Object> clientContext = (Map<String, Object>) TransformAccessUtils.getFromAndRemoveLopsAttributeMap(target, "clientCollectorContext");
			// A missing context means the request was not instrumented at send time, or an earlier
			// failure hook already consumed it.
			if (clientContext == null) {
				return;
			}
			CoapStats stats = (CoapStats)clientContext.get("statsBase");
			Long startTime = (Long) clientContext.get("startTime");
			// statusInfo stays empty for a setter name other than these four, and for setSendError
			// when args[0] is not a Throwable.
			String statusInfo = "";
			boolean isSendError = false;
			// 默认unknown,表示Request.Response已经为空或者该Response没有envId如sendError
			String envId = "unknown";
			// The setter name picks the status text. setRejected also takes envId from option 1001
			// of an attached response, and the last match wins.
			if ("setSendError".equals(methodName)) {
				isSendError = true;
			} else if ("setTimedOut".equals(methodName)) {
				statusInfo = "ClientRequestTimeOut";
			}  else if ("setCanceled".equals(methodName)) {
				statusInfo = "ClientRequestCanceled";
			} else if ("setRejected".equals(methodName)) {
				statusInfo = "ClientRequestRejected";
				Response response = ((Request)target).getResponse();
				if (response != null) {
					OptionSet optionSet = response.getOptions();
					List<Option> arbitraryOptions = optionSet.getOthers();
					for (Option option : arbitraryOptions) {
						if (option.getNumber() == 1001) {
							envId = option.getStringValue();
						}
					}
				}
			}
			// For example, a Throwable whose message is timeout gives SendError: timeout.
			if (isSendError && args[0] instanceof Throwable) {
				statusInfo = "SendError: " + ((Throwable) args[0]).getMessage();
			}
			String traceId = spanEvent == null ? null : spanEvent.getTraceId();
			// Stats are always closed as failed, with envId unknown unless a rejected response
			// carried option 1001.
			CoapClientCollector.conRequestOnResponseClose(false, stats, startTime, envId, traceId);
			CoapClientCollector.onStatusInfo(false, statusInfo, request.getURI(), stats, traceId);
			if (spanEvent != null) {
				spanEvent.setSpanError(true);
				spanEvent.addTag("statusInfo",statusInfo);
				spanEvent.addTag("coap.mid", String.valueOf(request.getMID()));
				TraceCollector.onFinallySpanEvent(spanEvent);
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
	}

}
