/*
 * Traces a single-row Get on an HTable. onStart parses the Get into a command text, registers it
 * with HBaseCollector under the table name and tags a new span with it. onError reports the
 * failure to the trace and to the collector. onFinally counts one queried row when a non-empty
 * Result comes back, then closes the collector record and the span.
 */
package com.rendarel.apm.plugin.hbase.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.hbase.HBaseUtils;
import com.rendarel.apm.plugin.hbase.collector.HBaseCollector;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;

public class GetInterceptor implements Interceptor {

    public Object[] onStart(Object object, Object[] args, String className, String methodName) {

        try {
            if (HBaseCollector.INSTANCE.isEnable()) {

                HTable table = (HTable) object;
                String tableName = HBaseUtils.getTableNameWithNamespace(table);
                // args[0] must be a Get, or the cast throws and the exception is logged without
                // opening a record.
                Get get = (Get) args[0];
                String parsedGet = HBaseUtils.parseGet(get);
                HBaseCollector.onStart(tableName, parsedGet);
                // The span gets the same table and command that the collector was given.
                SpanEvent event = TraceCollector.onStart(className, methodName, "HBase");

                if (event != null) {
                    event.addTag("Table Name", tableName);
                    event.addTag("Command", parsedGet);
                }

            }
        } catch (Exception getException) {
            LogFactory.getLogger().log(Level.SEVERE, "", getException);
        }

        return new Object[0];
    }

    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {

        try {
            if (HBaseCollector.INSTANCE.isEnable()) {
                TraceCollector.onError(e);
                HBaseCollector.onRequestError(TraceCollector.getTraceId());
                HBaseCollector.onException(e);
            }
        } catch (Exception getException) {
            LogFactory.getLogger().log(Level.SEVERE, "", getException);
        }
    }

    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {

            if (HBaseCollector.INSTANCE.isEnable()) {
                // One Get counts at most one row. A null result or an empty Result counts none.
                // Example: a Result holding cells adds 1 to the query counter and tags Rows
                // Queried "1".
                if (result != null && !((Result) result).isEmpty()) {
                    HBaseCollector.incrementQueryRowCount(1L);
                    SpanEvent event = TraceCollector.getSpanEvent();
                    if (event != null) {
                        event.addTag("Rows Queried", "1");
                    }
                }
                // The closing calls run whether or not a row was found.
                HBaseCollector.onFinally();
                TraceCollector.onFinally();
            }

        } catch (Exception getException) {
            LogFactory.getLogger().log(Level.SEVERE, "", getException);
        }
    }
}
