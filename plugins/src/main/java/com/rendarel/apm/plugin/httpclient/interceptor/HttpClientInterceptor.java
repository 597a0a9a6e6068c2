/*
 * Traces outgoing Apache HttpClient 4 calls through hooks that run around the intercepted method,
 * with args[0] as the target HttpHost and args[1] as the HttpRequest. onStart reports the call to
 * HttpClientCollector, overwrites the identity headers, opens a span with TraceCollector and
 * writes propagation headers so the receiving side can join the trace. onError reports the
 * throwable, and onFinally tags the status code, ends the span and closes the collector record.
 * The per-thread ExcludePluginLocal flag suppresses only the HttpClientCollector calls, never the
 * span work. Each hook catches its own exceptions, so tracing errors do not reach the caller.
 */
package com.rendarel.apm.plugin.httpclient.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.ExcludePluginLocal;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientCollector;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.HttpClientType;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

public class HttpClientInterceptor implements Interceptor {

  /**
   * method before enter
   */
  public Object[] onStart(Object object, Object[] args, String className, String methodName) {
    try {
      // When the collector is disabled, nothing is recorded or added and the request goes out
      // unchanged.
      if (HttpClientCollector.INSTANCE.isEnable()) {
        // Only the (HttpHost, HttpRequest) argument shape is handled; other shapes pass through
        // untouched. An args array shorter than two throws here, and that exception is logged by
        // the catch below.
        if (args[0] != null && args[0] instanceof HttpHost && args[1] != null
            && args[1] instanceof HttpRequest) {
          String hostUri = ((HttpHost) args[0]).toURI();
          HttpRequest httpRequest = ((HttpRequest) args[1]);
          String requestUri = httpRequest.getRequestLine().getUri();
          // Requests that are not HttpUriRequest keep this placeholder as their method in both the
          // collector record and the span tag.
          String httpMethod = "unkown";
          if (args[1] instanceof HttpUriRequest) {
            httpMethod = ((HttpUriRequest) args[1]).getMethod();
          }
          // The flag is a thread-local. When it is TRUE the call is not counted by
          // HttpClientCollector, but identity and trace headers are still written; null and FALSE
          // both count.
          if(!Boolean.TRUE.equals(ExcludePluginLocal.EXCLUDE_PLUGIN_FLAG.get())){
	          HttpClientCollector.onStart(hostUri, requestUri, httpMethod,HttpClientType.Httpclient4.name());
          }
            
          // Removing and then adding leaves exactly one ENV_ID header carrying this agent's value,
          // so a request that already carries an upstream ENV_ID goes out with the local id
          // instead. DOMAIN_ID and DOMAIN_TYPE follow the same pattern.
          Header[] envIdheaders = httpRequest.getHeaders(Headers.ENV_ID.getValue());
          if (envIdheaders != null && envIdheaders.length > 0) {
            httpRequest.removeHeaders(Headers.ENV_ID.getValue());
          }
          httpRequest.addHeader(Headers.ENV_ID.getValue(),String.valueOf(IdentityConfigManager.getEnvId()));
          
          Header[] domainIdheaders = httpRequest.getHeaders(Headers.DOMAIN_ID.getValue());
          if (domainIdheaders != null && domainIdheaders.length > 0) {
        	  httpRequest.removeHeaders(Headers.DOMAIN_ID.getValue());
          }
          httpRequest.addHeader(Headers.DOMAIN_ID.getValue(),String.valueOf(IdentityConfigManager.getDomainId()));
          
          Header[] domainTypeheaders = httpRequest.getHeaders(Headers.DOMAIN_TYPE.getValue());
          if (domainTypeheaders != null && domainTypeheaders.length > 0) {
        	  httpRequest.removeHeaders(Headers.DOMAIN_TYPE.getValue());
          }
          httpRequest.addHeader(Headers.DOMAIN_TYPE.getValue(),String.valueOf(IdentityConfigManager.getDomainType()));
          setHeaders(className, methodName, requestUri, httpMethod, httpRequest);
        }
      }
    } catch (Exception e1) {
      LogFactory.getLogger().log(Level.SEVERE, "", e1);
    }
    // Nothing from args is handed back; the same empty array is returned on every path, including
    // the disabled and failed ones.
    return new Object[0];
  }


  /**
   * Opens a span for this call and, when one is created, writes the trace id, a freshly generated
   * child span id and the span's event id onto the request. The virtual trace id, user flag and
   * transaction names are added whether or not a span exists, each only when it has a value.
   */
  private void setHeaders(String className, String methodName, String requestUri, String httpMethod,
      HttpRequest httpRequest) {
    // A null span means no body is read and no trace-id headers are written; the remaining headers
    // below are still considered.
    SpanEvent spanEvent = TraceCollector.onStart(className, methodName, HttpClientType.Httpclient4.name());

    if (spanEvent != null) {
      collectRequestBody(httpRequest);
      spanEvent.addTag("url", requestUri);
      spanEvent.addTag("httpMethod", httpMethod);
      // The SPAN_ID sent downstream is a new id generated from this span, not this span's own id.
      String nextSpanId = spanEvent.generateNextSpanId();
      String traceId = spanEvent.getTraceId();
      Header[] traceIdheaders = httpRequest.getHeaders(Headers.TRACE_ID.getValue());
      // The presence of TRACE_ID alone decides the cleanup. The three trace headers are cleared
      // together, so a request that already carries them ends up with a single set taken from this
      // span.
      if (traceIdheaders != null && traceIdheaders.length > 0) {
    	  httpRequest.removeHeaders(Headers.TRACE_ID.getValue());
    	  httpRequest.removeHeaders(Headers.SPAN_ID.getValue());
    	  httpRequest.removeHeaders(Headers.SOURCE_EVENT_ID.getValue());
      }
      httpRequest.addHeader(Headers.TRACE_ID.getValue(), traceId);
      httpRequest.addHeader(Headers.SPAN_ID.getValue(), nextSpanId);
      httpRequest.addHeader(Headers.SOURCE_EVENT_ID.getValue(), spanEvent.getEventId());
    }
    String gTraceId = TraceCollector.getVirtualTraceId();
    if (!StringUtils.isBlank(gTraceId)) {
    	httpRequest.addHeader(Headers.GTRACE_ID.getValue(), gTraceId);
    }
    String userFlag = TraceCollector.getUserFlag();
    if (!StringUtils.isBlank(userFlag)){
    	httpRequest.addHeader(Headers.USER_FLAG.getValue(), userFlag);
    }
    List<String> txName = TransactionCollector.getTxName();
    // A null list and an empty list both skip the header; names [a, b] go to joinTxList with a
    // comma separator.
    if(txName!=null&&txName.size()>0){
    	httpRequest.addHeader(Headers.TXNANE_ID.getValue(), StringUtils.joinTxList(",",txName));
    }
  }

  /**
   * Stores the request body as the requestBody tag on the current trace, capped at
   * getCollectBodyLength. Only entities that report non-streaming are read, because
   * EntityUtils.toString consumes the content. Any failure is ignored so that body capture cannot
   * stop the request.
   */
  private void collectRequestBody(HttpRequest httpRequest){
    try {
      // Only entity-enclosing requests such as POST, PUT or PATCH reach the read, and only when
      // body collection is configured on.
      if (httpRequest instanceof HttpEntityEnclosingRequestBase && AgentConfigManager.isCollectHttpClientBody()) {
        HttpEntity httpEntity = ((HttpEntityEnclosingRequestBase) httpRequest).getEntity();
        if (!httpEntity.isStreaming()) {
          TraceCollector.addTag("requestBody", EntityUtils.toString(httpEntity), AgentConfigManager.getCollectBodyLength());
        }
      }
    }catch (Exception ignored){

    }
  }
  /**
   * Runs when the intercepted call throws. The throwable goes to the current span and, unless the
   * exclude flag is set, to HttpClientCollector. Unlike the other hooks, this one makes no
   * argument-shape check.
   */
  @Override
  public void onError(Object object, Object[] args, Throwable t, String className, String methodName) {
    try {
      if (HttpClientCollector.INSTANCE.isEnable()) {
        TraceCollector.onError(t);
        if(!Boolean.TRUE.equals(ExcludePluginLocal.EXCLUDE_PLUGIN_FLAG.get())){
                HttpClientCollector.onThrowable(t);
        }
      }
    } catch (Exception e1) {
      LogFactory.getLogger().log(Level.SEVERE, "", e1);
    }
  }

  @Override
  public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
    try {
      if (HttpClientCollector.INSTANCE.isEnable()) {
        // Uses the same shape test as onStart, so only calls that onStart could have traced reach
        // TraceCollector.onFinally here.
        if (args[0] != null && args[0] instanceof HttpHost && args[1] != null
            && args[1] instanceof HttpRequest) {
          // Stays null when there is no HttpResponse (for example, after a throw) or when the
          // response has no ENV_ID header; onResponseClose still receives the null.
          String envId = null;
          if (result != null && result instanceof HttpResponse) {
            HttpResponse httpResponse = (HttpResponse) result;
            // The body and status tags are added before TraceCollector.onFinally below, so they
            // land on the span opened in onStart.
            collectResponseBody(httpResponse);
            StatusLine st = httpResponse.getStatusLine();
            Header[] httpResponseheaders = httpResponse.getHeaders(Headers.ENV_ID.getValue());

            // When the response carries several ENV_ID headers, only the first value is used.
            if (httpResponseheaders.length > 0) {
              envId = httpResponseheaders[0].getValue();
            }
            if (st != null) {
              int code = st.getStatusCode();
              if(!Boolean.TRUE.equals(ExcludePluginLocal.EXCLUDE_PLUGIN_FLAG.get())){
                      // The URI is read again from the request and is the same request-line value
                      // that onStart passed to HttpClientCollector.onStart.
                      HttpClientCollector.onStatusCode(((HttpRequest) args[1]).getRequestLine().getUri(), code);
              }
              TraceCollector.addTag("code", String.valueOf(code)); //添加到SpanEvent的tag中
            }
          }
          // Runs for every matching call, with or without a response.
          TraceCollector.onFinally();
          if(!Boolean.TRUE.equals(ExcludePluginLocal.EXCLUDE_PLUGIN_FLAG.get())){
                 HttpClientCollector.onResponseClose(envId);
          }
        }

      }
    } catch (Exception e1) {
      LogFactory.getLogger().log(Level.SEVERE, "", e1);
    }
  }


  /**
   * Stores the response body as responseBody, capped like the request body. A streaming entity is
   * left unread; if it also implements TransformAccess, the requestBody tag saved on the current
   * span is handed to it through setLopsAttribute. A null entity matches neither branch, and
   * errors are ignored.
   */
  private void collectResponseBody(HttpResponse result) {
    try {
      if (AgentConfigManager.isCollectHttpClientBody()) {
        HttpEntity httpEntity = result.getEntity();
        if (httpEntity != null && !httpEntity.isStreaming()) {
          TraceCollector.addTag("responseBody", EntityUtils.toString(httpEntity),AgentConfigManager.getCollectBodyLength());
        } else if (httpEntity instanceof TransformAccess) {
          SpanEvent spanEvent = TraceCollector.getSpanEvent();
          if (spanEvent != null) {
            String requestBody = (String) spanEvent.getTags().get("requestBody");
            if (requestBody != null) {
              ((TransformAccess) httpEntity).setLopsAttribute(requestBody);
            }
          }
        }
      }
    }catch (Exception ignored){

    }
  }
}
