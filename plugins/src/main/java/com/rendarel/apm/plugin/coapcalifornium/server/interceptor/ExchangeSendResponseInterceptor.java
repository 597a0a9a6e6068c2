/*
 * Hooks Exchange.sendResponse on the server. Before the send, onStart writes this agent's env id
 * into option 1001 of the outgoing response, replacing the first such option or adding one. After
 * the send, onFinally reads the span and collector context that DeliverRequestInterceptor stored
 * on the exchange and counts a non-success code as an error. It then finishes the span, records
 * status info per request URI and closes the stats timing.
 */
package com.rendarel.apm.plugin.coapcalifornium.server.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.coapcalifornium.CoapUtils;
import com.rendarel.apm.plugin.coapcalifornium.server.collector.CoapServerCollector;
import com.rendarel.apm.plugin.coapcalifornium.server.stats.CoapClusterStats;
import com.rendarel.apm.plugin.coapcalifornium.stats.CoapStats;

import java.util.List;
import java.util.Map;

import org.eclipse.californium.core.coap.CoAP;
import org.eclipse.californium.core.coap.Option;
import org.eclipse.californium.core.coap.OptionSet;
import org.eclipse.californium.core.coap.Request;
import org.eclipse.californium.core.coap.Response;
import org.eclipse.californium.core.network.Exchange;

/**
 * Response intercept point when server finishes handling a Coap request
 *
 */
public class ExchangeSendResponseInterceptor implements Interceptor {
	
	public Object[] onStart(Object object, Object[] args, String className, String methodName) {
		try {
			if(CoapServerCollector.INSTANCE.isEnable()) {
				if(args[0] == null || !(args[0] instanceof Response)) {
					return new Object[0];
				}
				Response response = (Response) args[0];
				OptionSet optionSet = response.getOptions();
				List<Option> arbitraryOptions = optionSet.getOthers();
				String envId = String.valueOf(IdentityConfigManager.getEnvId());
				boolean hasEnvId = false;
				// Only the first option numbered 1001 is overwritten, because the loop breaks on
				// it; any later duplicates keep their values.
				for(Option option : arbitraryOptions) {
					int num = option.getNumber();
					if(num == 1001) {
						hasEnvId = true;
						option.setStringValue(envId);
						break;
					}
				}
				// When no such option is present, one is appended carrying the env id.
				if(!hasEnvId) {
					optionSet.addOption(new Option(1001, envId));
				}
			}
		} catch(Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
		return new Object[0];
	}

	public void onError(Object object, Object[] args, Throwable throwable, String className, String methodName) {
		// do nothing
	}
	
	public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
		try {
			if(CoapServerCollector.INSTANCE.isEnable()) {
				if(args[0] == null || !(args[0] instanceof Response)) {
					return;
				}
				Response response = (Response) args[0];
				// object is the instrumented Exchange, and its request supplies the URI used for
				// status info.
				Request request = ((Exchange)object).getRequest();
				CoAP.ResponseCode responseCode = response.getCode();
				// isSuccess chooses the error path. For a non-success code, both aggregators count
				// an error (the cluster stats also receive the code), and the span is flagged with
				// the code's text as its reason.
				boolean isSuccess = CoAP.ResponseCode.isSuccess(responseCode);
				String statusInfo = responseCode.toString();
				SpanEvent spanEvent = (SpanEvent) CoapUtils.getFromLopsAttribute(object, "spanEvent");
				Map<String, Object> collectorContext = (Map<String, Object>) CoapUtils.getFromLopsAttribute(object, "serverCollectorContext");
				CoapStats coapStats = (CoapStats) collectorContext.get("statsBase");
				CoapClusterStats coapClusterStats = (CoapClusterStats) collectorContext.get("clusterStats");
				Long startTime = (Long) collectorContext.get("startTime");
				String traceId = spanEvent == null ? null : spanEvent.getTraceId();
				if(!isSuccess) {
					CoapServerCollector.onError(coapStats, coapClusterStats, responseCode, traceId);
					if(spanEvent != null) {
						spanEvent.setSpanError(true);
						spanEvent.setErrorReasons(statusInfo);
					}
				}
				// CoapUtils turns the code's text form into the int stored on the span.
				int statusCode = CoapUtils.getCoapCodeInInt(responseCode.toString());
				if(spanEvent != null) {
					spanEvent.addTag("coap.response.code", statusInfo);
					spanEvent.setCode(statusCode);
					// On the normal path the span is finished only here, since
					// DeliverRequestInterceptor left it open.
					TraceCollector.onFinallySpanEvent(spanEvent);
				}
				CoapServerCollector.onStatusInfo(request.getURI(), statusInfo);
				// Stats are closed last, after status info, using the start time from onStart's
				// context. A missing start time or stats object makes the aggregators skip timing.
				CoapServerCollector.onFinally(coapStats, coapClusterStats, startTime, traceId);
			}
		} catch(Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
	}
}
