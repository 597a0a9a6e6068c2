/*
 * Traces an incrementColumnValue call on an HTable. onStart builds a command text from the column
 * family and qualifier, registers it with HBaseCollector and tags a new span with it. onError
 * reports the failure to the trace and to the collector. onFinally counts one updated row when any
 * non-null result returns, then closes the collector record and the span.
 */
package com.rendarel.apm.plugin.hbase.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.hbase.HBaseUtils;
import com.rendarel.apm.plugin.hbase.collector.HBaseCollector;

import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.util.Bytes;

public class IncrementColumnValueInterceptor implements Interceptor {

    public Object[] onStart(Object object, Object[] args, String className, String methodName) {

        try {

            // args[1] is the column family, args[2] the qualifier
            if (HBaseCollector.INSTANCE.isEnable()) {

                HTable table = (HTable) object;
                String tableName = HBaseUtils.getTableNameWithNamespace(table);
                // The byte arrays are decoded with Bytes.toString so that the command shows
                // readable names.
                String family = Bytes.toString((byte[]) (byte[]) args[1]);
                String qualifier = Bytes.toString((byte[]) (byte[]) args[2]);
                // Only the family and the qualifier go into the command text. No other argument is
                // read here.
                String parsedIncrementColumnValue = HBaseUtils.parseIncrementColumnValue(family, qualifier);
                HBaseCollector.onStart(tableName, parsedIncrementColumnValue);

                // The span is opened after the collector record and tagged with the same table and
                // command.
                SpanEvent event = TraceCollector.onStart(className, methodName, "HBase");

                if (event != null) {
                    event.addTag("Table Name", tableName);
                    event.addTag("Command", parsedIncrementColumnValue);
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
                // The returned value itself is not inspected. Any non-null result counts as
                // exactly one updated row, so an increment returning 5 still counts 1.
                if (result != null) {
                    HBaseCollector.incrementUpdateRowCount(1L);
                    SpanEvent event = TraceCollector.getSpanEvent();
                    if (event != null) {
                        event.addTag("Rows Updated", "1");
                    }
                }
                // The collector record is closed before the span. Both calls run whether or not a
                // row was counted.
                HBaseCollector.onFinally();
                TraceCollector.onFinally();
            }
        } catch (Exception getException) {
            LogFactory.getLogger().log(Level.SEVERE, "", getException);
        }
    }
}
