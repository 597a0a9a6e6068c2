/*
 * Declares getter and setter pairs that let code attach a SpanEvent and a key-value map to an
 * implementing object.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector;

import com.rendarel.apm.bootstrap.trace.SpanEvent;

import java.util.Map;

public interface TomcatRequestAccess {
  
  SpanEvent getLubanSpanEvent();
  
  void setLubanSpanEvent(SpanEvent spanEvent);
  
  Map<String, Object> getLubanMap();
  
  void setLubanMap(Map<String, Object> map);
 
}
