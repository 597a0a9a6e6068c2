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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.californium.core.CoapServer;
import org.eclipse.californium.core.coap.Option;
import org.eclipse.californium.core.coap.OptionSet;
import org.eclipse.californium.core.coap.Request;
import org.eclipse.californium.core.network.Exchange;

/**
 * 收集coap消息的接收和处理信息
 */
public class DeliverRequestInterceptor implements Interceptor {
    public DeliverRequestInterceptor() {
        // Records the Californium version from the jar that loaded CoapServer, once per
        // interceptor instance.
        CoapServerCollector.setVersion(Util.getJarVersionFromProtectionDomain(CoapServer.class.getProtectionDomain()));
    }

    @Override
    public Object[] onStart(Object invoker, Object[] params, String className, String methodName) {
        try {

            // Anything other than an Exchange in the first argument is skipped without tracing.
            if (!CoapServerCollector.INSTANCE.isEnable()
                    || params[0] == null
                    || !(params[0] instanceof Exchange)) {
                return new Object[0];
            }

            Exchange exchange = (Exchange) params[0];
            Request request = exchange.getRequest();
            OptionSet os = request.getOptions();
            List<Option> arbitraryOptions = os.getOthers();
            Map<String, String> ids = getIds(arbitraryOptions);
            String url = request.getURI();
            String method = request.getCode().name();
            String requestType = request.getType().name();

            // Every id from getIds is non-null. An absent option yields an empty string, never
            // null.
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

            // A null span means TraceCollector started no span. The policy id then comes straight
            // from the incoming option instead of from the span.
            if(spanEvent != null) {
                spanEvent.addTag("coap.msg.requestType", requestType);
                spanEvent.addTag("coap.msg.direction", "incoming");
                spanEvent.addTag("coap.mid", String.valueOf(request.getMID()));
                TraceCollector.POLICY_ID_THREAD_LOCAL.set(spanEvent.getPolicyId());
            } else {
                TraceCollector.POLICY_ID_THREAD_LOCAL.set(ids.get("policyId"));
            }

            // 记录用户标记
            TraceCollector.USER_FLAG_THREAD_LOCAL.set(ids.get("userFlag"));

            String envId = ids.get("envId");
            // envId is empty when option 1001 was not sent, so it is reported as "unknown".
            if (envId == null || envId.length() == 0) {
                envId = "unknown";
            }

            Map<String, Object> collectorContext = CoapServerCollector.onStart(url, method, requestType, envId);

            // Runs before the span is saved on the exchange, so the span must be stored there for
            // later stages of the exchange to reach it.
            TraceCollector.onFinally(false);

            CoapUtils.saveSpanEvent(exchange, spanEvent);

            // The collector context travels on the exchange under this key, so anything reading it
            // later must use the same name.
            CoapUtils.saveToLopsAttribute(exchange, "serverCollectorContext", collectorContext);
        } catch (Exception e) {
            // Any failure is logged and swallowed so request delivery goes on untraced. The result
            // is the same empty array as the normal path.
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
        return new Object[0];
    }

    /**
     * Maps the custom CoAP option numbers 1001 to 1007 to trace ids. Every key is always present
     * in the returned map, and missing ones are empty strings.
     */
    private Map<String, String> getIds(List<Option> arbitraryOptions) {
        String domainId = "";
        String traceId = "";
        String spanId = "";
        String sourceEventId = "";
        String envId = "";
        String gTraceId = "";
        String policyId = "";

        // Option numbers outside 1001 to 1007 are ignored. If a number appears more than once, the
        // last value wins.
        for (Option option : arbitraryOptions) {
            String val = option.getStringValue();

            // 按option编号取出链路透传的各项标识
            switch (option.getNumber()) {
                case 1001: {
                    envId = val;
                    break;
                }
                case 1002: {
                    domainId = val;
                    break;
                }
                case 1003: {
                    traceId = val;
                    break;
                }
                case 1004: {
                    spanId = val;
                    break;
                }
                case 1005: {
                    sourceEventId = val;
                    break;
                }
                case 1006: {
                    gTraceId = val;
                    break;
                }
                case 1007: {
                    policyId = val;
                    break;
                }
            }
        }

        Map<String, String> map = new HashMap<String, String>();

        map.put("domainId", domainId);
        map.put("traceId", traceId);
        map.put("spanId", spanId);
        map.put("sourceEventId", sourceEventId);
        map.put("envId", envId);
        map.put("gtraceId", gTraceId);
        map.put("policyId", policyId);

        return map;
    }

    @Override
    public void onError(Object invoker, Object[] params, Throwable t, String className, String methodName) {

    }

    @Override
    public void onFinally(Object invoker, Object[] params, Object object, String className, String methodName) {

    }
}
