/*
 * Instruments sending a CoAP Request through an Endpoint. onStart writes identity and trace ids
 * into the request's options, opens a client span tagged with message details, and stores the
 * collector context and span on the request. onFinally closes the span. Non-confirmable requests
 * also record stats there, since they count as done once sent. Confirmable requests are finished
 * later by the response and failure interceptors from the stored context. Errors are logged and
 * never propagate.
 */
package com.rendarel.apm.plugin.coapcalifornium.client.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.StringUtils;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.coapcalifornium.CoapUtils;
import com.rendarel.apm.plugin.coapcalifornium.client.collector.CoapClientCollector;
import com.rendarel.apm.plugin.coapcalifornium.stats.CoapStats;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.coap.CoAP;
import org.eclipse.californium.core.coap.Option;
import org.eclipse.californium.core.coap.OptionSet;
import org.eclipse.californium.core.coap.Request;
import org.eclipse.californium.core.network.Endpoint;

public class CoapClientSendInterceptor implements Interceptor {

	/**
	 * The Californium client version is read from the protection domain of CoapClient each time an
	 * interceptor is built.
	 */
	public CoapClientSendInterceptor() {
		CoapClientCollector.setVersion(Util
				.getJarVersionFromProtectionDomain(CoapClient.class
						.getProtectionDomain()));
	}

	public Object[] onStart(Object target, Object[] args, String clazzName, String methodName) {
		try {
			// Only calls whose first two arguments are a Request and an Endpoint are handled; any
			// other argument shape is ignored.
			if (CoapClientCollector.INSTANCE.isEnable() && args[0] != null
					&& args[0] instanceof Request && args[1] != null
					&& args[1] instanceof Endpoint) {
				Request request = (Request) args[0];
				Map<String, Object> collectorContext = processRequest(request, clazzName, methodName);
				// 存入clientRequest属性中,在非confirmable请求中在onFinally中获取
				CoapUtils.saveToLopsAttribute(request, "clientCollectorContext", collectorContext);
				// 保存调用链事件, 供confirmable请求收到响应或发送失败时获取
				CoapUtils.saveSpanEvent(request);
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
		return new Object[] {};
	}
	
	/**
	 * 处理request,记录调用关系并统计
	 * @param request 向后端发送的请求
	 * @param clazzName 类名
	 * @param methodName 方法名
	 * @return 采集上下文
	 */
	private Map<String, Object> processRequest(Request request, String clazzName, String methodName) {

		String requestUri = request.getURI();
		String requestType = request.getType().name();
		String methodType = request.getCode().name();
		String mid = String.valueOf(request.getMID());
		boolean isObserve = request.isObserve();
		boolean isMulticast = request.isMulticast();

		// 记录调用链关键信息,追加至Option中
		OptionSet optionSet = request.getOptions();
		// Existing options are located first, so an option numbered 1001 to 1005 that is already
		// present has its value set instead of a second copy being added.
		List<Option> arbitraryOptions = optionSet.getOthers();

		Map<String, Integer> indexes = getIndexes(arbitraryOptions);

		// 设置跨域信息
		String envId = String.valueOf(IdentityConfigManager.getEnvId());
		String domainId = String.valueOf(IdentityConfigManager.getDomainId());
		int envIdIndex = indexes.get("envId");
		int domainIdIndex = indexes.get("domainId");
		if (envIdIndex == -1) {
			optionSet.addOption(new Option(1001, envId));
		} else {
			Option option = arbitraryOptions.get(envIdIndex);
			option.setStringValue(envId);
		}
		if (domainIdIndex == -1) {
			optionSet.addOption(new Option(1002, domainId));
		} else {
			Option option = arbitraryOptions.get(domainIdIndex);
			option.setStringValue(domainId);
		}

		// The span is opened after the identity options are written. A null span skips the tags
		// and the trace id options, but options 1001 and 1002 are still set.
		SpanEvent spanEvent = TraceCollector.onStart(clazzName, methodName, "CoapClient");
		if (spanEvent != null) {
			spanEvent.addTag("coap.msg.url", requestUri);
			spanEvent.addTag("coap.msg.type", requestType);
			spanEvent.addTag("coap.msg.method", methodType);
			spanEvent.addTag("coap.msg.direction", "outgoing");
			spanEvent.addTag("coap.msg.isObserve", String.valueOf(isObserve));
			spanEvent.addTag("coap.msg.isMulticast", String.valueOf(isMulticast));
			spanEvent.addTag("coap.mid", mid);
			processSpanEventIds(spanEvent, indexes, optionSet, arbitraryOptions);
		}

		// Option 1006 is added only when a non-blank virtual trace id exists. getIndexes does not
		// look for it, so it is never replaced.
		String gTraceId = TraceCollector.getVirtualTraceId();
		if (!StringUtils.isBlank(gTraceId)) {
			optionSet.addOption(new Option(1006, gTraceId));
		}
		
		// The finishing hooks later read the statsBase and startTime entries of this context.
		Map<String, Object> collectorContext = CoapClientCollector.onStart(
				requestUri, requestType, methodType);
		return collectorContext;
	}

	/**
	 * Writes the trace id as option 1003, a freshly generated next span id as 1004 and the current
	 * event id as 1005. Each value is set on the option at the index found earlier, or added as a
	 * new option when that index is -1.
	 */
	private void processSpanEventIds(SpanEvent spanEvent, Map<String, Integer> indexes,
			OptionSet optionSet, List<Option> arbitraryOptions) {
		if(spanEvent != null) {
			String nextSpanId = spanEvent.generateNextSpanId();
			String traceId = spanEvent.getTraceId();
			
			int traceIdIndex = indexes.get("traceId");
			int spanIdIndex = indexes.get("spanId");
			int sourceEventId = indexes.get("sourceEventId");
			if (traceIdIndex == -1) {
				optionSet.addOption(new Option(1003, traceId));
			} else {
				Option option = arbitraryOptions.get(traceIdIndex);
				option.setStringValue(traceId);
			}
			if (spanIdIndex == -1) {
				optionSet.addOption(new Option(1004, nextSpanId));
			} else {
				Option option = arbitraryOptions.get(spanIdIndex);
				option.setStringValue(nextSpanId);
			}
			if (sourceEventId == -1) {
				optionSet.addOption(new Option(1005, spanEvent.getEventId()));
			} else {
				Option option = arbitraryOptions.get(sourceEventId);
				option.setStringValue(spanEvent.getEventId());
			}
		}
	}

	/**
	 * Maps envId, domainId, traceId, spanId and sourceEventId to the position of options 1001 to
	 * 1005 in the list, with -1 for an absent option. When a number repeats, the last position
	 * wins: for options numbered 1004, 1001, 1004, spanId maps to 2 and envId to 0.
	 */
	private Map<String, Integer> getIndexes(List<Option> arbitraryOptions) {
		int envIdIndex = -1;
		int domainIdIndex = -1;
		int traceIdIndex = -1;
		int spanIdIndex = -1;
		int sourceEventId = -1;
		for (int i = 0; i < arbitraryOptions.size(); i++) {
			int num = arbitraryOptions.get(i).getNumber();
			if (num == 1001) {
				envIdIndex = i;
			} else if (num == 1002) {
				domainIdIndex = i;
			} else if (num == 1003) {
				traceIdIndex = i;
			} else if (num == 1004) {
				spanIdIndex = i;
			} else if (num == 1005) {
				sourceEventId = i;
			}
		}
		Map<String, Integer> map = new HashMap<>();
		map.put("envId", envIdIndex);
		map.put("domainId", domainIdIndex);
		map.put("traceId", traceIdIndex);
		map.put("spanId", spanIdIndex);
		map.put("sourceEventId", sourceEventId);

		return map;
	}

	public void onError(Object target, Object[] args, Throwable e, String clazzName, String methodName) {

	}

	public void onFinally(Object target, Object[] args, Object result, String clazzName, String methodName) {
		try {
			if (CoapClientCollector.INSTANCE.isEnable() && args[0] != null
					&& args[0] instanceof Request && args[1] != null
					&& args[1] instanceof Endpoint) {
				Request request = (Request) args[0];
				// Any type other than CON is finished here. The thread's span closes with true,
				// the send is recorded from startTime, and a success status is reported with the
				// span's trace id. CON requests only close the span with false.
				if (request.getType() != CoAP.Type.CON){
					// NonConfirmable请求在成功发送后即为成功, 无需解析Response信息
					Map<String, Object> clientContext = (Map<String, Object>) CoapUtils.getFromLopsAttribute(request, "clientCollectorContext");
					CoapStats stats = (CoapStats) clientContext.get("statsBase");
					Long startTime = (Long) clientContext.get("startTime");
					SpanEvent spanEvent = TraceCollector.onFinally(true);
					CoapClientCollector.nonRequestSent(stats, startTime);
					CoapClientCollector.onStatusInfo(true, "NonTypeRequestSent", request.getURI(), stats, spanEvent == null ? null : spanEvent.getTraceId());
				} else {
					TraceCollector.onFinally(false);
				}
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
	}

}
