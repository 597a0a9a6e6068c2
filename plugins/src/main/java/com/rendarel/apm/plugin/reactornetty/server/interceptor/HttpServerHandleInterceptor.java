/*
 * Measures and traces each reactor-netty HTTP server request by watching the connection's state
 * changes. When the state marks a new request, requestStart reads the tracing headers and starts
 * URL statistics, a transaction name and a span. It then packs the resulting thread-local span,
 * stats map and transaction name into a RequestContext stored on the connection through
 * TransformAccess. When the state later becomes DISCONNECTING or RELEASED, onStart takes that
 * context back, restores it on the current thread and finishes stats and trace with the response
 * status. onFinally then clears all three collectors' thread-local state.
 */
package com.rendarel.apm.plugin.reactornetty.server.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.plugin.url.collector.RequestContext;
import com.rendarel.apm.bootstrap.plugin.url.collector.UrlAnalysisUtils;
import com.rendarel.apm.bootstrap.plugin.url.collector.UrlSampleFilter;
import com.rendarel.apm.bootstrap.plugin.url.collector.UrlStatsCollector;
import com.rendarel.apm.bootstrap.plugin.url.collector.WebContainerType;
import com.rendarel.apm.bootstrap.plugin.url.collector.config.UrlStatsConfig;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.cookie.Cookie;

import java.util.List;
import java.util.Map;
import java.util.Set;

import reactor.netty.ConnectionObserver.State;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;
import reactor.netty.http.server.HttpServerState;

/**
 * 处理reactor-netty服务端的连接状态变化，采集请求的流量统计和调用链信息
 */

public class HttpServerHandleInterceptor implements Interceptor {

  /**
   * Does nothing unless URL statistics are enabled, and returns null in every case.
   */
  @Override
  public Object[] onStart(Object obj, Object[] args, String targetTypeName,
      String targetMethodName) {
    // 开启流量统计
    if (UrlStatsCollector.INSTANCE.isEnable()) {
      // args[0] must be a single connection object that implements both the request and response
      // interfaces, and args[1] must be the new state. Any other call shape is ignored.
      if (args[1] instanceof State && (args[0] instanceof HttpServerRequest) && (args[0] instanceof HttpServerResponse)) {
        HttpServerRequest httpServerRequest = (HttpServerRequest)args[0];
        HttpHeaders headers = httpServerRequest.requestHeaders();
        HttpServerResponse httpServerResponse = (HttpServerResponse)args[0];

        State state = (State)args[1];
        if (isRequestStart(state)) {
          requestStart(headers, httpServerRequest, httpServerResponse, targetTypeName,
              targetMethodName, args);
        }
        // 再次从请求中获取上下文，将前一个请求的信息清空
        else if (state == State.DISCONNECTING || state == State.RELEASED) {
          // A context exists only if requestStart stored one on this connection, so a connection
          // that is not a TransformAccess is never reported at disconnect.
          if (args[0] instanceof TransformAccess) {
            Object obj2 = ((TransformAccess)args[0]).getLopsAttribute();
            if (obj2 != null && obj2 instanceof RequestContext) {
              // The attribute is cleared before reporting, so a second DISCONNECTING or RELEASED
              // event on the same connection finds null and does not report the request twice.
              SpanEvent spanEvent = ((RequestContext)obj2).getSpanEvent();
              Map<String, Object> map =((RequestContext)obj2).getMap();
              List<String> txName =((RequestContext)obj2).getTxName();

              ((TransformAccess)args[0]).setLopsAttribute(null);
              // The finishing calls below read thread-local state, so the span, map and
              // transaction name saved at request start are restored on this thread first.
              TraceCollector.setSpanEvent(spanEvent);
              TransactionCollector.setTxName(txName);
              UrlStatsCollector.setThreadLocalMap(map);

              // 收集流量统计信息
              String targetDmainId = headers.get(Headers.ENV_ID.getValue());
              int status = httpServerResponse.status().code();
              Boolean hasException = TraceCollector.hasException();
              // The flag returned by the stats finish is passed to the trace finish together with
              // the response status code.
              boolean flag =
                  UrlStatsCollector.onFinally(status, targetDmainId, httpServerRequest.uri(), hasException);
              // 设置trace的状态
              TraceCollector.onFinally(status, flag);
            }
          }
        }
      }
    }

    return null;
  }

  /**
   * Reads the propagation headers, starts stats and a span for the normalized URL, and leaves the
   * results in thread-locals that are then copied into a RequestContext.
   */
  private void requestStart(
      HttpHeaders headers, HttpServerRequest httpServerRequest,
      HttpServerResponse httpServerResponse, String targetTypeName, String targetMethodName, Object[] args) {
    // collect url stats start
    String domainId = headers.get(Headers.DOMAIN_ID.getValue());
    String domainType = headers.get(Headers.DOMAIN_TYPE.getValue());
    String traceId = headers.get(Headers.TRACE_ID.getValue());
    String spanId = headers.get(Headers.SPAN_ID.getValue());
    String sourceEventId = headers.get(Headers.SOURCE_EVENT_ID.getValue());
    String gtraceId = headers.get(Headers.GTRACE_ID.getValue());
    String txNameId = headers.get(Headers.TXNANE_ID.getValue());
    String userFlag = headers.get(Headers.USER_FLAG.getValue());
    String targetDomainId = headers.get(Headers.ENV_ID.getValue());
    String targetMethod = httpServerRequest.method().name();

    // url改造
    String urlStr = httpServerRequest.uri();
    // realSource keeps the full URI with its query. For example, "/a/b?x=1" gives urlStr "/a/b"
    // and realSource "/a/b?x=1".
    String realSource = urlStr;
    int treatedIndex = urlStr.indexOf("?");
    // The test is > 0, so a URI that begins with "?" is kept whole.
    if (treatedIndex > 0) {
      urlStr = urlStr.substring(0, treatedIndex);
    }
    String target = UrlAnalysisUtils.getTargetUrl(urlStr,  null, null);

    // started a new tx
    if (AgentConfigManager.isTxEnable()) {
      // This runs even when target is null, so a transaction list can exist without stats or a
      // span.
      TransactionCollector.generateTxList(txNameId, target, targetMethod);
    }

    // When no target URL is derived, no stats or span are started, but the env header and the
    // RequestContext below are still handled.
    if (target != null) {
      UrlStatsCollector.onStart(target, targetMethod, targetDomainId);

      // 构建spanEvent
      StartTraceRequest startTraceRequest = new StartTraceRequest(
          targetTypeName, targetMethodName, traceId, spanId, gtraceId);
      startTraceRequest.setKind(WebContainerType.ReactorNetty.toString());
      startTraceRequest.setSource(target);
      startTraceRequest.setRealSource(realSource);
      startTraceRequest.setHttpMethod(targetMethod);
      startTraceRequest.setSourceEventId(sourceEventId);
      startTraceRequest.setDomainId(domainId);
      startTraceRequest.setDomainType(domainType);
      startTraceRequest.setSampleFilter(new UrlSampleFilter());
      SpanEvent spanEvent = TraceCollector.onStart(startTraceRequest);
      updateSpanEvent(spanEvent, httpServerRequest, httpServerResponse, headers);
    }

    // 同域透传业务信息
    if (TraceCollector.isSameDomain(domainId, domainType)) {
      // The environment id is echoed in the response only when the caller belongs to the same
      // domain.
      httpServerResponse.header(Headers.ENV_ID.getValue(), String.valueOf(IdentityConfigManager.getEnvId()));
    }

    // 将spanEvent和上下文信息传至下一个请求
    SpanEvent spanEvent = TraceCollector.getSpanEvent();
    // Read back after the starts above, so spanEvent is null when no span was started. Such a null
    // span is stored as is and later skipped by HttpServerOperationsInterceptor.
    Map<String, Object> map = UrlStatsCollector.getThreadLocalMap();
    List<String> txName = TransactionCollector.getTxName();
    if (args[0] instanceof TransformAccess) {
      RequestContext requestContext = new RequestContext();
      requestContext.setSpanEvent(spanEvent);
      requestContext.setgTraceId(TraceCollector.getVirtualTraceId());
      requestContext.setUserFlag(userFlag);
      requestContext.setMap(map);
      requestContext.setTxName(txName);
      ((TransformAccess)args[0]).setLopsAttribute(requestContext);
    }
  }

  /**
   * Adds tags only when a span was started, then writes the trace and span ids into the response
   * headers so the caller can correlate.
   */
  private static void updateSpanEvent(SpanEvent event, HttpServerRequest httpServerRequest,
      HttpServerResponse httpServerResponse, HttpHeaders headers) {
    if (event != null) {
      // tag
      String remoteAddr = httpServerRequest.remoteAddress().toString();
      TraceCollector.addTag("remoteAddr", remoteAddr);

      // header
      String[] headerKeys = UrlStatsConfig.getHeaderKeys();
      // Every configured header key is tagged, even when the request lacks it and the value is
      // null.
      for (String key : headerKeys) {
        String value = headers.get(key);
        TraceCollector.addTag(key, value);
      }
      // parameter
      String[] parameterKeys = UrlStatsConfig.getParameterKeys();
      for (String key : parameterKeys) {
        String value = httpServerRequest.param(key);
        TraceCollector.addTag(key, value);
      }

      // cookie
      renderCookie(httpServerRequest);

      // response
      httpServerResponse.header(Headers.TRACE_ID.getValue(), event.getTraceId());
      httpServerResponse.header(Headers.SPAN_ID.getValue(), event.getSpanId());
    }
  }

  /**
   * Tags each configured cookie key that matches a request cookie name, ignoring case. Keys with
   * no match are skipped, unlike headers and parameters.
   */
  private static void renderCookie(HttpServerRequest httpServerRequest) {
    String[] cookieKeys = UrlStatsConfig.getCookieKeys();
    Map<CharSequence, Set<Cookie>> cookieMap = httpServerRequest.cookies();
    if (cookieMap != null) {
      for (String key : cookieKeys) {
        String value = null;
        for (Set<Cookie> cookies : cookieMap.values()) {
          for (Cookie cookie : cookies) {
            if (cookie.name().equalsIgnoreCase(key)) {
              value = cookie.value();
              // The break leaves only the inner loop, so when several cookie sets match, the last
              // match in iteration order wins.
              break;
            }
          }
        }
        if (value != null) {
          TraceCollector.addTag(key, value);
        }
      }
    }
  }

  @Override
  public void onError(Object obj, Object[] args, Throwable ex, String targetTypeName,
      String targetMethodName) {

  }

  /**
   * Runs after every intercepted call, so state restored for a disconnect or left by requestStart
   * does not stay on this thread.
   */
  @Override
  public void onFinally(Object obj, Object[] args, Object res, String targetTypeName,
      String targetMethodName) {
    // 清空
    TraceCollector.clear();
    UrlStatsCollector.clearThreadLocal();
    TransactionCollector.clear();
  }

  /**
   * When HttpServerState is on the classpath, REQUEST_RECEIVED marks a new request. Otherwise
   * CONFIGURED is used. The lookup is repeated on each call.
   */
  private boolean isRequestStart(State state) {
    try {
      Class.forName("reactor.netty.http.server.HttpServerState");
      return state == HttpServerState.REQUEST_RECEIVED;
    } catch (ClassNotFoundException e) {
      return state == State.CONFIGURED;
    }
  }
}
