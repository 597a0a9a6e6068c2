/*
 * Collects HTTP client call metrics by sending each call's lifecycle events to four aggregators,
 * which the static initializer attaches to one shared instance before registering it. A call
 * begins with onStart or onStartAsync, may then report onStatusCode and onThrowable, and ends with
 * onResponseClose. The synchronous path reads back host, start time and error state kept by the
 * invocation aggregator, and clear() resets that thread-local state. The async variants instead
 * pass a per-request map and privId through every step. Request URIs are cut down to a path and
 * mapped through configured UrlPattern rules before they are recorded.
 */
package com.rendarel.apm.bootstrap.plugin.httpclient.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultExceptionAggregator;
import com.rendarel.apm.bootstrap.plugin.common.DefaultStatusCodeAggregator;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;

import java.util.HashMap;
import java.util.Map;

public class HttpClientCollector extends Collector {
  
  public static final HttpClientCollector INSTANCE = new HttpClientCollector();
  
  private final static InvocationAggregator INVOCATION_AGGREGATOR = new InvocationAggregator();
  private final static HostAggregator HOST_AGGREGATOR = new HostAggregator();
  private final static DefaultExceptionAggregator EXCEPTION_AGGREGATOR = new DefaultExceptionAggregator();
  private final static DefaultStatusCodeAggregator STATUS_CODE_AGGREGATOR = new DefaultStatusCodeAggregator();

  /**
   * Status codes at or above this threshold count as invocation errors: with the default 400, a
   * 404 is flagged and a 302 is not.
   */
  private static volatile int expectedErrorCode = 400;
  private volatile boolean isNeedGetBody;
  private volatile int maxBodyLength = 1024;
  
  static {
    // All four aggregators are attached to INSTANCE before register() is called.
    INSTANCE.addModelAggregator(INVOCATION_AGGREGATOR);
    INSTANCE.addModelAggregator(HOST_AGGREGATOR);
    INSTANCE.addModelAggregator(EXCEPTION_AGGREGATOR);
    INSTANCE.addModelAggregator(STATUS_CODE_AGGREGATOR);
    //注册监听器
    INSTANCE.register();
  }
  
  public HttpClientCollector() {
    
  }
  
  /**
   * The requestUri is normalized by getTargetUrl, and the invocation is recorded under that path
   * rather than the raw URI, which is also handed back to the caller.
   */
  public static String onStart(String host, String requestUri, String method, String url) {
    String targetUrl = getTargetUrl(requestUri);
    if(targetUrl != null){
      INVOCATION_AGGREGATOR.onStart(host, targetUrl, method, url);
    }
    return targetUrl;
  }
  
  /**
   * The returned map is the objectHolder that the later async calls receive, and
   * onResponseCloseAsync reads its "host", "starttime" and "error" entries.
   */
  public static Map<String, Object> onStartAsync(String host, String requestUri, String method, String url) {
    String targetUrl = getTargetUrl(requestUri);
    if(targetUrl != null){
      return INVOCATION_AGGREGATOR.onStartAsync(host, targetUrl, method, url);
    }
    return new HashMap<String, Object>();
  }
  
  public static void onThrowable(Throwable t) {
    // The exception aggregator counts the throwable only when the invocation aggregator returns
    // true for it.
    boolean flag = INVOCATION_AGGREGATOR.onThrowable(t);
    if(flag){
      EXCEPTION_AGGREGATOR.onThrowable(t);
    }
  }
  
  public static void onThrowableAsync(Throwable t, Map<String, Object> objectHolder, String privId) {
    boolean flag = INVOCATION_AGGREGATOR.onThrowableAsync(t, objectHolder, privId);
    if(flag){
      EXCEPTION_AGGREGATOR.onThrowable(t);
    }
  }

  public static void onStatusCode(String host, int statusCode) {
    // Every status code reaches the status aggregator; only codes at or above expectedErrorCode
    // also mark the invocation as failed, e.g. 500.
    STATUS_CODE_AGGREGATOR.onStatusCode(host, statusCode);
    if(statusCode >= expectedErrorCode){
      INVOCATION_AGGREGATOR.onError();
    }
  }
  
  public static void onStatusCodeAsync(String host, int statusCode, Map<String, Object> objectHolder, String privId) {
    STATUS_CODE_AGGREGATOR.onStatusCode(host, statusCode);
    if(statusCode >= expectedErrorCode){
      INVOCATION_AGGREGATOR.onErrorAsync(objectHolder, privId);
    }
  }
  
  public static void onResponseClose(String host) {
    // A null host falls back to the one the invocation aggregator recorded at start. If it is
    // still null, host metrics are skipped, but the invocation is closed anyway.
    if(host == null) {
      host = INVOCATION_AGGREGATOR.getHost();
    }
    if(host != null) {
      HOST_AGGREGATOR.onResponseClose(host, INVOCATION_AGGREGATOR.getStartTime(),
          INVOCATION_AGGREGATOR.getError(), INVOCATION_AGGREGATOR.getHost());
    }
    INVOCATION_AGGREGATOR.onResponseClose(host);
  }
  
  public static void clear() {
    INVOCATION_AGGREGATOR.clearThreadLocal();
  }
  
  @SuppressWarnings("rawtypes")
  public static void onResponseCloseAsync(String host, Map objectHolder, String privId) {
    if(host == null) {
      host = (String) objectHolder.get("host");
    }
    // A missing "error" entry is passed on as false.
    Boolean boolObj = (Boolean) objectHolder.get("error");
    if(boolObj == null){
      boolObj = false;
    }
    HOST_AGGREGATOR.onResponseClose(host, (Long) objectHolder.get("starttime"), 
        boolObj, (String) objectHolder.get("host"));
    INVOCATION_AGGREGATOR.onResponseCloseAsync(host, objectHolder, privId);
  }

  /**
   * Cuts the query string at the first '?'. An index of 0 or less returns the input whole, so
   * "/a?b=1" becomes "/a" but "?b=1" is kept as it is.
   */
  private static String trimToPrefix(String origin) {
    int index = -1;
    if( (index = origin.indexOf('?')) <= 0) {
      return origin;
    }
    return origin.substring(0, index);
  }
  
  public static String getTargetUrl(String httpClientRealUrl) {
    httpClientRealUrl = trimToPrefix(httpClientRealUrl);
    if(httpClientRealUrl.startsWith("http")) {
      //去掉协议和主机部分，只保留路径
      int index = httpClientRealUrl.indexOf("/", 8);
      if(index > 0) {
        httpClientRealUrl = httpClientRealUrl.substring(index);
      }
    }
    // The first pattern that gives a non-null target wins, so list order decides overlaps. With no
    // match, the bare path is returned.
    if(InvocationAggregator.getPatterns() != null) {
      for(UrlPattern pattern : InvocationAggregator.getPatterns()) {
        String transUrl = pattern.getTargetUrl(httpClientRealUrl);
        if(transUrl != null) {
          return transUrl;
        }
      }
    }
    return httpClientRealUrl;
  }

  @Override
  public String getCollectorName() {
    return "HttpClient";
  }

  @Override
  public void parseParameter(Map<String, String> parameters) {
    if(parameters == null) {
      parameters = new HashMap<String, String>();
    }
    Boolean getBody = ParameterParseUtil.getBoolean(parameters, HttpClientParameterEnum.needBody.name());
    if(getBody != null) {
      this.isNeedGetBody = getBody;
    } else {
      this.isNeedGetBody = false;
    }
    Integer maxLength = ParameterParseUtil.getInteger(parameters, HttpClientParameterEnum.maxBodyLength.name());
    if(maxLength != null && maxLength > 0) {
      this.maxBodyLength = maxLength;
    } else {
      this.maxBodyLength = 1024;
    }
  }

  public boolean isNeedGetBody() {
    return isNeedGetBody;
  }

  public int getMaxBodyLength() {
    return maxBodyLength;
  }
}
