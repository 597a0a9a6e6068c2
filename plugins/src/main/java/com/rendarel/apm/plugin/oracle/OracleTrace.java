/*
 * Turns one intercepted Oracle statement execution into a trace span. onStart opens a span and
 * tags it, onError reports a failure on the current span, and onFinally tags row counts and closes
 * the span. Each step does nothing while the Oracle collector is disabled.
 */
package com.rendarel.apm.plugin.oracle;

import com.rendarel.apm.bootstrap.plugin.sql.Helper;
import com.rendarel.apm.bootstrap.plugin.sql.collector.SqlIdThreadLocal;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.oracle.collector.OracleCollector;

public class OracleTrace {


  public static void onStart(String className, String methodName, String parsedSql, String originSql, Integer id) {
    if (OracleCollector.INSTANCE.isEnable()) {
      SpanEvent spanEvent = TraceCollector.onStart(className, methodName, "Oracle");
      // A null span means TraceCollector opened no span, so no tags are written.
      if (spanEvent != null) {
        spanEvent.addTag("sql", parsedSql, OracleCollector.CONFIG.getSqlSize());
        spanEvent.addTag("sqlId", SqlIdThreadLocal.THREAD_LOCAL.get());
        if (OracleCollector.CONFIG.isParseOriginSql()) {
          spanEvent.addTag("originSql", originSql, OracleCollector.CONFIG.getSqlSize());
        }
        // The id is the connection key stored by ConnectionConsInterceptor, and the map turns it
        // back into the registered database name.
        if (id != null) {
          String dBName = Helper.CONNECTION_TARGET_MAP.getResource(id);
          spanEvent.addTag("DBName", dBName);
        }
      }
    }
  }

  public static void onError(Throwable e) {
    if (OracleCollector.INSTANCE.isEnable()) {
      TraceCollector.onError(e);
    }
  }

  public static void onFinally(int updateRowCount, int readRowCount) {
    if (OracleCollector.INSTANCE.isEnable()) {
      // Zero counts are not tagged, so a SELECT that reads 5 rows adds only readRowCount=5.
      if (updateRowCount > 0) {
        TraceCollector.addTag("updateRowCount", String.valueOf(updateRowCount));
      }
      if (readRowCount > 0) {
        TraceCollector.addTag("readRowCount", String.valueOf(readRowCount));
      }
      TraceCollector.onFinally();
    }
  }

}
