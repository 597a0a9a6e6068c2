/*
 * Traces a mutateRow call that applies a RowMutations to one row of an HTable. onStart parses the
 * mutations into a command text, registers it with HBaseCollector and tags a new span with it.
 * onError sets a per-thread flag and reports the failure. onFinally counts one updated row only
 * when that flag is not set, closes the collector record and the span, and then clears the flag.
 * Unlike the other interceptors, success is judged by the absence of an error rather than by the
 * return value.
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
import org.apache.hadoop.hbase.client.RowMutations;

public class MultiMutationInterceptor implements Interceptor {

    // marks that the current call on this thread failed, so no updated row is counted
    private final ThreadLocal<Boolean> hasErrorLocal = new ThreadLocal<Boolean>();

    /**
     * The error flag is not touched here. It depends on the reset at the end of onFinally to start
     * each call clear.
     */
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {

        try {

            // args[0] holds the mutations of a single row
            if (HBaseCollector.INSTANCE.isEnable()) {
                HTable table = (HTable) object;
                String tableName = HBaseUtils.getTableNameWithNamespace(table);
                // args[0] must be a RowMutations, or the cast throws and the exception is logged
                // without opening a record.
                RowMutations mutations = (RowMutations) args[0];
                String parsedRowMutations = HBaseUtils.parseRowMutations(mutations);
                HBaseCollector.onStart(tableName, parsedRowMutations);

                SpanEvent event = TraceCollector.onStart(className, methodName, "HBase");

                if (event != null) {
                    event.addTag("Table Name", tableName);
                    event.addTag("Command", parsedRowMutations);
                }
            }
        } catch (Exception multiMutationException) {
            LogFactory.getLogger().log(Level.SEVERE, "", multiMutationException);
        }

        return new Object[0];
    }

    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {

        try {
            if (HBaseCollector.INSTANCE.isEnable()) {
                // The flag is set before the failure is reported, so that onFinally on the same
                // thread skips the row count.
                hasErrorLocal.set(Boolean.TRUE);
                TraceCollector.onError(e);
                HBaseCollector.onRequestError(TraceCollector.getTraceId());
                HBaseCollector.onException(e);
            }
        } catch (Exception multiMutationException) {
            LogFactory.getLogger().log(Level.SEVERE, "", multiMutationException);
        }
    }

    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {

        try {
            if (HBaseCollector.INSTANCE.isEnable()) {
                Boolean hasError = hasErrorLocal.get();
                // null means that no failure has been recorded on this thread yet. Example: the
                // first call on a new thread sees null and counts 1, while a call after onError
                // sees TRUE and counts 0.
                if (hasError == null || hasError.equals(Boolean.FALSE)) {
                    HBaseCollector.incrementUpdateRowCount(1L);
                    SpanEvent event = TraceCollector.getSpanEvent();
                    if (event != null) {
                        event.addTag("Rows Updated", "1");
                    }
                }
                HBaseCollector.onFinally();
                TraceCollector.onFinally();
                // The reset follows both closing calls, so the next call on this thread starts
                // with no error recorded.
                hasErrorLocal.set(Boolean.FALSE);
            }
        } catch (Exception multiMutationException) {
            LogFactory.getLogger().log(Level.SEVERE, "", multiMutationException);
        }
    }
}
