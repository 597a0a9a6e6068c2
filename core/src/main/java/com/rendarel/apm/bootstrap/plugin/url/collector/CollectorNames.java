/*
 * String constants naming collectors; COLLECTOR_URL is what UrlStatsCollector reports as its name.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector;

public class CollectorNames {

  public static final String COLLECTOR_URL = "Url";
  
  public static final String TOMCAT = "Tomcat";
}
