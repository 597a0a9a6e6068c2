/*
 * Mutable holder for one request's span event, key-value map, transaction name list, trace id and
 * user flag. It has plain getters and setters and no logic of its own.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector;

import com.rendarel.apm.bootstrap.trace.SpanEvent;

import java.util.List;
import java.util.Map;

public class RequestContext {

  private SpanEvent spanEvent;
  
  /**
   * Setters store references as given, so the map and list are shared with the caller rather than
   * copied.
   */
  private Map<String, Object> map;
  
  //事务名称
  private List<String> txName;
  
  //交易标识
  private String gTraceId;
  
  private String userFlag;

  public SpanEvent getSpanEvent() {
    return spanEvent;
  }

  public void setSpanEvent(SpanEvent spanEvent) {
    this.spanEvent = spanEvent;
  }

  public Map<String, Object> getMap() {
    return map;
  }

  public void setMap(Map<String, Object> map) {
    this.map = map;
  }

  public List<String> getTxName() {
    return txName;
  }

  public void setTxName(List<String> txName) {
    this.txName = txName;
  }

  public String getgTraceId() {
    return gTraceId;
  }

  public void setgTraceId(String gTraceId) {
    this.gTraceId = gTraceId;
  }

  public String getUserFlag() {
    return userFlag;
  }

  public void setUserFlag(String userFlag) {
    this.userFlag = userFlag;
  }
  
}
