/*
 * Finishes a confirmable client request when a Response is set on it. The response code decides
 * success, and option 1001 on the response supplies the remote envId. The context and span stored
 * by the send interceptor are then used to record stats, report status and close the span with the
 * numeric code. NON requests, and calls without a Response argument, are skipped.
 */
package com.rendarel.apm.plugin.coapcalifornium.client.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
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

public class RequestSetResponseInterceptor implements Interceptor {

	public Object[] onStart(Object target, Object[] args, String clazzName, String methodName) {
		return new Object[] {};
	}

	public void onError(Object target, Object[] args, Throwable e, String clazzName, String methodName) {

	}

	public void onFinally(Object target, Object[] args, Object result, String clazzName, String methodName) {
		try {
			if (!CoapClientCollector.INSTANCE.isEnable() || !(target instanceof Request)) {
				return;
			}
			if (args[0] == null || !(args[0] instanceof Response)) {
				return;
			}
			Request request = (Request) target;
			if (request.getType() == CoAP.Type.NON) {
				return;
			}
			Response response = (Response)args[0];
			CoAP.ResponseCode code = response.getCode();
			// Californium's ResponseCode.isSuccess counts only 2.xx codes, so a 4.04 response is
			// recorded as a failure and marks the span as an error.
			boolean isSuccess = CoAP.ResponseCode.isSuccess(code);
			String statusInfo = code.toString();
			OptionSet optionSet = response.getOptions();
			// envId stays null when the response has no option 1001; if several are present, the
			// last one is used.
			String envId = null;
			List<Option> arbitraryOptions = optionSet.getOthers();
			for (Option option : arbitraryOptions) {
				if (option.getNumber() == 1001) {
					envId = option.getStringValue();
				}
			}
			SpanEvent spanEvent = (SpanEvent) CoapUtils.getFromLopsAttribute(target, "spanEvent");
			// The send interceptor's onStart stored this context and the span on the request.
			Map<String, Object> clientContext = (Map<String, Object>) CoapUtils.getFromLopsAttribute(target, "clientCollectorContext");
			CoapStats stats = (CoapStats)clientContext.get("statsBase");
			Long startTime = (Long) clientContext.get("startTime");
			CoapClientCollector.conRequestOnResponseClose(isSuccess, stats, startTime, envId, spanEvent == null ? null : spanEvent.getTraceId());
			CoapClientCollector.onStatusInfo(isSuccess, statusInfo, request.getURI(), stats, spanEvent == null ? null : spanEvent.getTraceId());
			if (spanEvent != null) {
				String codeStr = code.toString();
				// CoapUtils converts the code text from toString into an int for the span's code
				// field.
				int statusCode = CoapUtils.getCoapCodeInInt(codeStr);
				spanEvent.setCode(statusCode);
				spanEvent.setSpanError(!isSuccess);
				spanEvent.addTag("statusInfo", codeStr);
				// the endpoint has given the request its message id by now
				spanEvent.addTag("coap.mid", String.valueOf(request.getMID()));
				TraceCollector.onFinallySpanEvent(spanEvent);
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
	}

}
