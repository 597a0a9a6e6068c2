/*
 * A configurable URL mapping rule: method picks the match mode (starts-with, ends-with, contains
 * or Ant-style path match), pattern is the text tested, and target is what a match returns.
 * getTargetUrl returns null on null input, a null pattern, an unrecognized method or no match,
 * which lets HttpClientCollector try the next rule.
 */
package com.rendarel.apm.bootstrap.plugin.httpclient.collector;

import com.rendarel.apm.bootstrap.sample.SampleConfig;
import com.rendarel.apm.bootstrap.utils.AntPathMatcher;

public class UrlPattern extends SampleConfig {
  
  /**
   * One matcher is shared by every instance.
   */
  private static AntPathMatcher matcher = new AntPathMatcher();;
  private String method;
  private String pattern;
  private String target; //匹配后的URL

  public UrlPattern() {
  }
  
  public String getMethod() {
    return method;
  }

  public void setMethod(String method) {
    this.method = method;
  }

  public String getTarget() {
    return target;
  }

  public void setTarget(String target) {
    this.target = target;
  }

  public String getTargetUrl(String httpClientRealUrl) {
    
    if(httpClientRealUrl != null && pattern != null) {
      if(PatternType.startwith.value().equals(this.method)) {
        if(httpClientRealUrl.startsWith(pattern)) {
          return target;
        }
      } else if(PatternType.endwith.value().equals(this.method)) {
        if(httpClientRealUrl.endsWith(pattern)) {
          return target;
        }
      } else if(PatternType.include.value().equals(this.method)) {
        if(httpClientRealUrl.indexOf(pattern) > -1) {
          return target;
        }
      } else if(PatternType.regex.value().equals(this.method)) {
        if(matcher.match(this.pattern, httpClientRealUrl)) {
          return target;
        }
        //去掉最前面的**再匹配一次
        if(this.pattern.startsWith("**") && matcher.match(this.pattern.substring(2), httpClientRealUrl)){
          return target;
        }
      }
    }
    return null;
  }

  public String getPattern() {
    return pattern;
  }

  public void setPattern(String pattern) {
    this.pattern = pattern;
  }
}
