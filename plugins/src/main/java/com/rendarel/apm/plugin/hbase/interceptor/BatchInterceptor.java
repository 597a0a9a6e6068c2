/*
 * Records an HBase batch call on an HTable as a monitored request and a trace span. onStart reads
 * the table name and a text form of the action list, passes both to HBaseCollector, then opens a
 * span tagged with them. onError reports the failure to the trace and to the collector under the
 * current trace id. onFinally counts rows from the results array, adds them to the collector
 * counters and span tags, and then closes the collector record and the span. Each hook first
 * checks HBaseCollector.INSTANCE.isEnable(), and logs any exception instead of throwing it into
 * the instrumented call.
 */
package com.rendarel.apm.plugin.hbase.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.hbase.HBaseUtils;
import com.rendarel.apm.plugin.hbase.collector.HBaseCollector;

import java.util.List;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.client.RowMutations;

public class BatchInterceptor implements Interceptor {

    public Object[] onStart(Object object, Object[] args, String className, String methodName) {

        try {
            // args[0] is the list of actions, args[1] the array receiving their results
            if (!HBaseCollector.INSTANCE.isEnable()) {
                // When collection is disabled nothing is parsed, and the same empty array is
                // returned as on the normal path.
                return new Object[0];
            }

            HTable table = (HTable) object;
            String tableName = HBaseUtils.getTableNameWithNamespace(table);
            @SuppressWarnings("unchecked")
            List<? extends Row> actions = (List<? extends Row>) args[0];
            // The same text serves as the collector's command and the span's Command tag, so both
            // show one description of the batch.
            String parsedBatchs = HBaseUtils.parseBatchRowList(actions);
            HBaseCollector.onStart(tableName, parsedBatchs);

            SpanEvent event = TraceCollector.onStart(className, methodName, "HBase");

            // TraceCollector.onStart can return null, and then only the collector keeps the table
            // and command.
            if (event != null) {
                event.addTag("Table Name", tableName);
                event.addTag("Command", parsedBatchs);
            }
        } catch (Exception getException) {
            // The exception is logged at SEVERE and swallowed, so the HBase call itself goes
            // ahead.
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
                @SuppressWarnings("unchecked")
                List<? extends Row> actions = (List<? extends Row>) args[0];
                Object[] results = (Object[]) args[1];
                int queryCount = 0;
                int updateCount = 0;
                // results is read by the same index as actions, so it must be at least as long;
                // otherwise the exception is logged and the closing calls below are not reached.
                // Example: actions [Get, Put, Get] with results [non-empty Result, Result, empty
                // Result] gives queryCount 1 and updateCount 1.
                for (int i = 0, size = actions.size(); i < size; i++) {
                    Row action = actions.get(i);
                    if (action instanceof Get) {
                        if (results[i] instanceof Result && !((Result) results[i]).isEmpty()) {
                            queryCount++;
                        }
                    } else if (action instanceof Mutation || action instanceof RowMutations) {
                        if (results[i] instanceof Result) {
                            updateCount++;
                        }
                    }
                }

                SpanEvent event = TraceCollector.getSpanEvent();

                // Both counters are incremented even when the count is 0.
                HBaseCollector.incrementQueryRowCount(queryCount);
                HBaseCollector.incrementUpdateRowCount(updateCount);

                if (event != null) {
                    // The span gets a row tag only for a positive count, so a batch that found no
                    // rows has no Rows Queried tag.
                    if (queryCount > 0) {
                        event.addTag("Rows Queried", String.valueOf(queryCount));
                    }
                    if (updateCount > 0) {
                        event.addTag("Rows Updated", String.valueOf(updateCount));
                    }
                }

                // The collector record is closed before the span.
                HBaseCollector.onFinally();
                TraceCollector.onFinally();
            }
        } catch (Exception getException) {
            LogFactory.getLogger().log(Level.SEVERE, "", getException);
        }
    }
}
