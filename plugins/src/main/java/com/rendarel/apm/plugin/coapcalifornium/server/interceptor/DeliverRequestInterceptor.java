/*
 * Starts a server-side trace span and per-request stats when ServerMessageDeliverer.deliverRequest
 * receives an Exchange, and ends both itself if that delivery throws. Trace ids and related values
 * are read from numbered options on the request. The span and the collector context are attached
 * to the exchange, and ExchangeSendResponseInterceptor later reads both back to close the request.
 * Each hook catches and logs Exceptions rather than throwing them into the server code.
 */
package com.rendarel.apm.plugin.coapcalifornium.server.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.coapcalifornium.CoapUtils;
import com.rendarel.apm.plugin.coapcalifornium.server.collector.CoapSampleFilter;
import com.rendarel.apm.plugin.coapcalifornium.server.collector.CoapServerCollector;
import com.rendarel.apm.plugin.coapcalifornium.server.stats.CoapClusterStats;
import com.rendarel.apm.plugin.coapcalifornium.stats.CoapStats;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.californium.core.CoapServer;
import org.eclipse.californium.core.coap.CoAP;
import org.eclipse.californium.core.coap.Option;
import org.eclipse.californium.core.coap.OptionSet;
import org.eclipse.californium.core.coap.Request;
import org.eclipse.californium.core.network.Exchange;

/**
 * Request intercept point when server receives Coap request 
 *
 */
public class DeliverRequestInterceptor implements Interceptor {
	
	/**
	 * Sets the reported version once per interceptor instance.
	 */
	public DeliverRequestInterceptor() {
		CoapServerCollector.setVersion(Util.getJarVersionFromProtectionDomain(CoapServer.class.getProtectionDomain()));
	}
	
	public Object[] onStart(Object object, Object[] args, String className, String methodName) {
		try {
			if(CoapServerCollector.INSTANCE.isEnable()) {
				// Anything other than an Exchange in the first argument is ignored, so no span or
				// stats start for it.
				if(args[0] == null || !(args[0] instanceof Exchange)) {
					return new Object[0];
				}
				Exchange exchange = (Exchange) args[0];
				Request request = exchange.getRequest();
				OptionSet optionSet = request.getOptions();
				List<Option> arbitraryOptions = optionSet.getOthers();
				Map<String, String> ids = getIds(arbitraryOptions);
				String url = request.getURI();
				String method = request.getCode().name();
				String requestType = request.getType().name();
				// getIds fills absent options with "", so the trace, span and global trace ids
				// reaching StartTraceRequest are empty strings rather than null when the sender
				// supplied none.
				StartTraceRequest startTraceRequest = new StartTraceRequest(className, methodName, 
						ids.get("traceId"), 
						ids.get("spanId"), 
						ids.get("gtraceId"));
				startTraceRequest.setKind("CoapServer");
				startTraceRequest.setSource(url);
				startTraceRequest.setRealSource(url);
				startTraceRequest.setSourceEventId(ids.get("sourceEventId"));
				startTraceRequest.setDomainId(ids.get("domainId"));
				startTraceRequest.setSampleFilter(new CoapSampleFilter());
				startTraceRequest.setHttpMethod(method);
				startTraceRequest.setPolicyId(ids.get("policyId"));
				SpanEvent spanEvent = TraceCollector.onStart(startTraceRequest);
				// When no span comes back, the request gets no tags, and the policy-id thread
				// local is set from the request's option instead of from the span.
				if(spanEvent != null) {
					spanEvent.addTag("coap.msg.requestType", requestType);
					spanEvent.addTag("coap.msg.direction", "incoming");
					//Put message ID into span event
					spanEvent.addTag("coap.mid",String.valueOf(request.getMID()));
					TraceCollector.POLICY_ID_THREAD_LOCAL.set(spanEvent.getPolicyId());
				} else {
					TraceCollector.POLICY_ID_THREAD_LOCAL.set(ids.get("policyId"));
				}
				TraceCollector.USER_FLAG_THREAD_LOCAL.set(ids.get("userFlag"));
				String envId = ids.get("envId");
				// An empty or missing env id becomes "unknown". For example, with option 1001
				// absent, getIds gives "", so the cluster stats are keyed under "unknown".
				Map<String, Object> collectorContext = CoapServerCollector.onStart(url, method, requestType, (envId == null || envId.length() == 0) ? "unknown" : envId);
				// The span is not finished on this path. It is saved on the exchange and finished
				// by onFinallySpanEvent, either in this class's onError or in
				// ExchangeSendResponseInterceptor.
				TraceCollector.onFinally(false);
				CoapUtils.saveSpanEvent(exchange, spanEvent);
				// The response interceptor reads this key back; a null context (no stats for the key) is
				// stored as an empty one, so that the span is still finished there.
				CoapUtils.saveToLopsAttribute(exchange, "serverCollectorContext", collectorContext == null ? new HashMap<String, Object>() : collectorContext);
			}
		} catch(Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
		return new Object[0];
	}

	/**
	 * The resource's handler threw: no response is sent, so the request ends here as a server error.
	 */
	@SuppressWarnings("unchecked")
	public void onError(Object object, Object[] args, Throwable throwable, String className, String methodName) {
		try {
			// Uses the same instanceof guard as onStart. The context read back is the map onStart
			// stored, or the empty map it substituted; missing keys there give a null stats object
			// and start time, which the aggregators skip.
			if(CoapServerCollector.INSTANCE.isEnable() && args[0] instanceof Exchange) {
				SpanEvent spanEvent = (SpanEvent) CoapUtils.getFromLopsAttribute(args[0], "spanEvent");
				Map<String, Object> collectorContext = (Map<String, Object>) CoapUtils.getFromLopsAttribute(args[0], "serverCollectorContext");
				CoapStats coapStats = (CoapStats) collectorContext.get("statsBase");
				CoapClusterStats coapClusterStats = (CoapClusterStats) collectorContext.get("clusterStats");
				String traceId = spanEvent == null ? null : spanEvent.getTraceId();
				// The failure is counted with INTERNAL_SERVER_ERROR as the response code, and that
				// code also becomes the span's numeric code below.
				CoapServerCollector.onError(coapStats, coapClusterStats, CoAP.ResponseCode.INTERNAL_SERVER_ERROR, traceId);
				if(spanEvent != null) {
					// The error is recorded on the span before the span is finished. The stats are
					// then closed with the same start time and trace id.
					TraceCollector.onError(spanEvent, throwable);
					spanEvent.setSpanError(true);
					spanEvent.setCode(CoapUtils.getCoapCodeInInt(CoAP.ResponseCode.INTERNAL_SERVER_ERROR.toString()));
					TraceCollector.onFinallySpanEvent(spanEvent);
				}
				CoapServerCollector.onFinally(coapStats, coapClusterStats, (Long) collectorContext.get("startTime"), traceId);
			}
		} catch(Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
	}
	
	/**
	 * Nothing happens after a normal return, because the request is closed when its response is
	 * sent.
	 */
	public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
		// do nothing
	}
	
	/**
	 * Get required header information from the Coap option set
	 * 
	 * @param arbitraryOptions
	 * @return
	 */
	private Map<String, String> getIds(List<Option> arbitraryOptions) {
		// Each value defaults to "", so every key in the returned map is present and non-null.
		String domainId = "", traceId = "", spanId = "", sourceEventId = "", envId = "", gTraceId = "", policyId = "";
		for(Option option : arbitraryOptions) {
			String val = option.getStringValue();
			// Options 1001 through 1007 map to the seven ids, and any other number is ignored.
			// When a number repeats, the last value wins: options 1003="t1" then 1003="t2" give
			// traceId "t2", with the other six left empty.
			switch(option.getNumber()) {
				case 1001:envId = val;break;
				case 1002:domainId = val;break;
				case 1003:traceId = val;break;
				case 1004:spanId = val;break;
				case 1005:sourceEventId = val;break;
				case 1006:gTraceId = val;break;
				case 1007:policyId = val;break;
			}
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("domainId", domainId);
		map.put("traceId", traceId);
		map.put("spanId", spanId);
		map.put("sourceEventId", sourceEventId);
		map.put("envId", envId);
		map.put("gtraceId",gTraceId);
		map.put("policyId", policyId);
		return map;
	}
}
