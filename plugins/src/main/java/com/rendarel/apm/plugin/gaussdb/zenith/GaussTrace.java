/*
 * Bridges the statement interceptors to the trace collector, acting only while the GaussDB
 * collector is enabled. onStart opens a span of type "GaussDb" and tags it with the SQL, the
 * thread's sqlId, the original SQL when configured, and the database name looked up from the
 * connection id. onError and onFinally then work through TraceCollector's static calls rather than
 * a span reference, so they expect a span started earlier on the same thread.
 */
package com.rendarel.apm.plugin.gaussdb.zenith;

import com.rendarel.apm.bootstrap.plugin.sql.Helper;
import com.rendarel.apm.bootstrap.plugin.sql.collector.SqlIdThreadLocal;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.gaussdb.zenith.collector.GaussDbCollector;

public class GaussTrace {

    public static void onStart(String className, String methodName, String parsedSql, String originSql, Integer id) {
        if (GaussDbCollector.INSTANCE.isEnable()) {
            SpanEvent spanEvent = TraceCollector.onStart(className, methodName, "GaussDb");
            if (spanEvent != null) {
                // The configured SQL size limit is passed along with the tag, and the same limit
                // applies to originSql below.
                spanEvent.addTag("sql", parsedSql, GaussDbCollector.CONFIG.getSqlSize());
                spanEvent.addTag("sqlId", (String) SqlIdThreadLocal.THREAD_LOCAL.get());
                if (GaussDbCollector.CONFIG.isParseOriginSql()) {
                    spanEvent.addTag("originSql", originSql, GaussDbCollector.CONFIG.getSqlSize());
                }
                // Without a connection id there is no lookup and no DBName tag.
                if (id != null) {
                    String dBName = Helper.CONNECTION_TARGET_MAP.getResource(id);
                    spanEvent.addTag("DBName", dBName);
                }
            }
        }
    }

    public static void onError(Throwable e) {
        if (GaussDbCollector.INSTANCE.isEnable()) {
            TraceCollector.onError(e);
        }
    }

    public static void onFinally(int updateRowCount, int readRowCount) {
        if (GaussDbCollector.INSTANCE.isEnable()) {
            // Zero counts are not tagged, so a statement that read 3 rows and updated none gets
            // only readRowCount "3".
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
