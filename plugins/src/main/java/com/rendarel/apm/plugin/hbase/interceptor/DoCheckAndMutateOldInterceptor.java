/*
 * Traces the checkAndMutate form in which the compare operator arrives as a String, no filter is
 * passed, and the mutation sits in args[6]. onStart parses family, qualifier, operator and the
 * mutation or mutations into a command text, then registers it with HBaseCollector and tags a new
 * span with it. onError reports the failure to the trace and to the collector. onFinally counts
 * one updated row only when the result equals Boolean.TRUE, and then closes the collector record
 * and the span.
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
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.RowMutations;
import org.apache.hadoop.hbase.util.Bytes;

public class DoCheckAndMutateOldInterceptor implements Interceptor {

    public Object[] onStart(final Object object, final Object[] args, String className, String methodName) {

        try {
            if (HBaseCollector.INSTANCE.isEnable()) {
                HTable table = (HTable) object;
                String tableName = HBaseUtils.getTableNameWithNamespace(table);
                String family = Bytes.toString((byte[]) (byte[]) args[1]);
                String qualifier = Bytes.toString((byte[]) (byte[]) args[2]);
                // The operator is handed to the parser as a String. A value of another type fails
                // this cast, and the exception is logged below.
                String op = (String) args[3];
                String parsedCheckAndMutate;
                // args[6] is either a single Mutation or a RowMutations
                if (args[6] instanceof Mutation) {
                    parsedCheckAndMutate = HBaseUtils.parseCheckAndMutate(family, qualifier, op,
                            (Mutation) args[6]);
                } else {
                    parsedCheckAndMutate = HBaseUtils.parseCheckAndMutations(family, qualifier, op,
                            (RowMutations) args[6]);
                }
                // The collector is started before the span, matching the closing order in
                // onFinally.
                HBaseCollector.onStart(tableName, parsedCheckAndMutate);
                SpanEvent event = TraceCollector.onStart(className, methodName, "HBase");
                if (event != null) {
                    event.addTag("Table Name", tableName);
                    event.addTag("Command", parsedCheckAndMutate);
                }
            }
        } catch (Exception doCheckAndMutateOldException) {

            // A parse or cast failure is only logged, so the checkAndMutate call goes ahead
            // untraced.
            LogFactory.getLogger().log(Level.SEVERE,
                    "",
                    doCheckAndMutateOldException);
        }

        return new Object[0];
    }

    @Override
    public void onError(final Object object, final Object[] args, Throwable e, String className, String methodName) {

        try {
            if (HBaseCollector.INSTANCE.isEnable()) {
                TraceCollector.onError(e);
                HBaseCollector.onRequestError(TraceCollector.getTraceId());
                HBaseCollector.onException(e);
            }
        } catch (Exception doCheckAndMutateOldException) {
            LogFactory.getLogger().log(Level.SEVERE,
                    "",
                    doCheckAndMutateOldException);
        }

    }

    @Override
    public void onFinally(final Object object, final Object[] args, final Object result, String className, String methodName) {

        try {
            if (HBaseCollector.INSTANCE.isEnable()) {
                // A null result on the failure path counts as no update; closing still runs.
                boolean mutate = Boolean.TRUE.equals(result);
                // Example: Boolean.TRUE adds 1 to the update counter and tags Rows Updated "1".
                // Boolean.FALSE or null adds nothing.
                if (mutate) {
                    HBaseCollector.incrementUpdateRowCount(1L);
                    SpanEvent event = TraceCollector.getSpanEvent();
                    if (event != null) {
                        event.addTag("Rows Updated", "1");
                    }
                }
                // The collector record is closed before the span, as in the other table
                // interceptors.
                HBaseCollector.onFinally();
                TraceCollector.onFinally();
            }
        } catch (Exception doCheckAndMutateOldException) {
            LogFactory.getLogger().log(Level.SEVERE,
                    "",
                    doCheckAndMutateOldException);
        }

    }

}
