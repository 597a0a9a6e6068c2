/*
 * Carries a tracing config map between Reactor Netty connection objects and turns it into outgoing
 * request headers, sharing state only through TransformAccess and AttributeAccess attributes. For
 * any method other than onStateChange, it reads the map stashed on the second argument, starts
 * async HTTP client collection for its url and method, and stashes the enriched map on both
 * arguments. When onStateChange reports CONFIGURED, it fetches the map from the target's first
 * stored field, hands it to the HttpClientRequest and writes identity, trace and user headers, so
 * the map must be in place before CONFIGURED.
 */
package com.rendarel.apm.plugin.reactornetty.client.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;
import com.rendarel.apm.bootstrap.plugin.url.collector.WebContainerType;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import io.opentelemetry.api.trace.Span;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import reactor.netty.ConnectionObserver;
import reactor.netty.http.client.HttpClientRequest;

public class HttpObserverInterceptor implements Interceptor {

  private static final Logger LOGGER = LogFactory.getLogger();

  @Override
  public Object[] onStart(Object target, Object[] arguments, String className, String methodName) {
    try {
      // With the collector disabled neither path runs, so no map is stashed and no headers are
      // added.
      if (!HttpClientCollector.INSTANCE.isEnable()) {
        return null;
      }
      if ("onStateChange".equals(methodName)) {
        onStateChange(target, arguments);
      } else {
        // Both arguments must carry TransformAccess, since the map is read from the second and
        // stashed on both; instanceof already rules out null.
        if (arguments[1] != null && (arguments[1] instanceof TransformAccess) && arguments[0] != null && (arguments[0] instanceof TransformAccess)) {
          Object cache = ((TransformAccess) arguments[1]).getLopsAttribute();
          if (cache != null) {
            // The cached map is read through the keys spanevent, url, method, gtraceId, userFlag,
            // policyId and txName, any of which may be absent.
            Map<String, Object> observerConfig = (Map<String, Object>) cache;
            SpanEvent spanEvent = (SpanEvent) observerConfig.get("spanevent");
            //URI
            String url = (String) observerConfig.get("url");
            //protocol +"://"+Authority
            URL uriurl = new URL(url);
            // A null or malformed url makes new URL throw MalformedURLException, caught below, so
            // nothing is stashed; host keeps only scheme and authority, dropping path and query
            // but keeping any port.
            String host = uriurl.getProtocol() + "://" + uriurl.getAuthority();
            String method = (String) observerConfig.get("method");

            String gtraceId = (String) observerConfig.get("gtraceId");
            String userFlag = (String) observerConfig.get("userFlag");
            String policyId = (String) observerConfig.get("policyId");
            List<String> txName = (List) observerConfig.get("txName");

            // These start times overwrite the span's own, so the span is timed from this call.
            long startTime = System.currentTimeMillis();
            long startNanoTime = System.nanoTime();
            Map<String, Object> onStartConfig = HttpClientCollector.onStartAsync(host, url, method, WebContainerType.ReactorNetty.name());
            if (spanEvent != null) {
              spanEvent.setStartTime(startTime);
              spanEvent.setStartNanoTime(startNanoTime);
              spanEvent.addTag("url", url);
              spanEvent.addTag("httpMethod", method);
              // policyId is carried forward only when a span exists; the keys put below are copied
              // either way.
              onStartConfig.put("spanevent", spanEvent);
              onStartConfig.put("policyId", policyId);
              Span otelSpan = spanEvent.getOtelSpan();
              TraceCollector.addOtelAttribute(otelSpan, "http.method", method);
              TraceCollector.addOtelAttribute(otelSpan, "http.url", url);
            }
            // The same map object is then stashed on both arguments, so reads from either see one
            // shared instance.
            onStartConfig.put("gtraceId", gtraceId);
            onStartConfig.put("txName", txName);
            onStartConfig.put("userFlag", userFlag);
            onStartConfig.put("url", url);
            ((TransformAccess) arguments[1]).setLopsAttribute(onStartConfig);
            ((TransformAccess) arguments[0]).setLopsAttribute(onStartConfig);
          }
        }
      }
    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }
    return null;
  }

  /**
   * Acts only on CONFIGURED, treating arguments[1] as the new state, and needs the target's first
   * stored field to be a TransformAccess carrying the map.
   */
  private void onStateChange(Object target, Object[] arguments) {
    ConnectionObserver.State newState = (ConnectionObserver.State) arguments[1];
    if (newState == ConnectionObserver.State.CONFIGURED && (arguments[0] instanceof TransformAccess) && (target instanceof AttributeAccess)) {
      Object[] limitObject = ((AttributeAccess) target).getLopsFileds();
      if (limitObject[0] != null && (limitObject[0] instanceof TransformAccess)) {
        if (arguments[0] instanceof HttpClientRequest) {
          HttpClientRequest request = (HttpClientRequest) arguments[0];
          // Identity headers are added for every request that passes these checks, even when no
          // map is cached.
          request.header(Headers.ENV_ID.getValue(), String.valueOf(IdentityConfigManager.getEnvId()));
          request.header(Headers.DOMAIN_ID.getValue(), String.valueOf(IdentityConfigManager.getDomainId()));
          request.header(Headers.DOMAIN_TYPE.getValue(), String.valueOf(IdentityConfigManager.getDomainType()));

          Object cacheConfig = ((TransformAccess) limitObject[0]).getLopsAttribute();
          if (cacheConfig != null) {
            ((TransformAccess) arguments[0]).setLopsAttribute(cacheConfig);
            Map<String, Object> observerConfig = (Map<String, Object>) cacheConfig;
            SpanEvent spanEvent = (SpanEvent) observerConfig.get("spanevent");
            if (spanEvent != null) {
              request.header(Headers.TRACE_ID.getValue(), spanEvent.getTraceId());
              // The span id is read with getNextSpanId rather than generated here.
              request.header(Headers.SPAN_ID.getValue(), spanEvent.getNextSpanId());
              //传递源于调用链
              request.header(Headers.SOURCE_EVENT_ID.getValue(), spanEvent.getEventId());
              if (spanEvent.hasSamplingPolicy()) {
                request.header(Headers.POLICY_ID.getValue(), spanEvent.getPolicyId());
              }
              //openTelemetry
              Map<String, String> headeraMap = new HashMap<String,String>();
              TraceCollector.injectHeader(headeraMap,spanEvent.getOtelSpan());
              if (!headeraMap.isEmpty()) {
                // OpenTelemetry fields use addHeader, which appends, while the headers above use
                // header, which replaces existing values.
                headeraMap.forEach((k,v) -> request.addHeader(k,v));
              }

            }
            String gtraceId = (String) observerConfig.get("gtraceId");
            String userFlag = (String) observerConfig.get("userFlag");
            List<String> txName = (List) observerConfig.get("txName");
            // Only null is skipped, so an empty global trace id or user flag is still sent.
            if (gtraceId != null) {
              request.header(Headers.GTRACE_ID.getValue(), gtraceId);
            }
            if (txName != null && txName.size() > 0) {
              request.header(Headers.TXNANE_ID.getValue(), StringUtils.joinTxList(",", txName));
            }
            if (userFlag != null) {
              request.header(Headers.USER_FLAG.getValue(), userFlag);
            }
          }
        }
      }
    }
  }

  /**
   * No work on error or exit; all effects happen in onStart.
   */
  @Override
  public void onError(Object target, Object[] arguments, Throwable throwable, String className, String methodName) {

  }

  @Override
  public void onFinally(Object target, Object[] arguments, Object result, String className, String methodName) {
  }
}
