/*
 * Keeps one response object per thread in a static ThreadLocal; clear sets the slot to null rather
 * than removing it.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector;

public class ResponseCache {
  
  private static ThreadLocal<Object> threadLocal = new ThreadLocal<Object>();
  
  public static Object getResponse() {
    return threadLocal.get();
  }

  public static void setResponse(Object response) {
    threadLocal.set(response);
  }

  public static void clear() {
    threadLocal.set(null);
  }
}
