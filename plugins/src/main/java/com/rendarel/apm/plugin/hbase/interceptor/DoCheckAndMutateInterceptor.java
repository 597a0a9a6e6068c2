/*
 * Traces a checkAndMutate call on an HTable when the call receives a CompareOperator and a Filter.
 * onStart builds a command text from the family, qualifier, operator, filter and the mutation or
 * mutations, registers it with HBaseCollector and tags a new span with it. onError reports the
 * failure to the trace and to the collector. onFinally counts one updated row when the result
 * reports success, then closes the collector record and the span. The result is read as a
 * CheckAndMutateResult when that class can be loaded, and otherwise as a Boolean.
 */
package com.rendarel.apm.plugin.hbase.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.hbase.HBaseUtils;
import com.rendarel.apm.plugin.hbase.collector.HBaseCollector;

import org.apache.hadoop.hbase.CompareOperator;
import org.apache.hadoop.hbase.client.CheckAndMutateResult;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.RowMutations;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.util.Bytes;

public class DoCheckAndMutateInterceptor implements Interceptor {

    public Object[] onStart(Object object, Object[] args, String className, String methodName) {

        try {
            if (HBaseCollector.INSTANCE.isEnable()) {

                HTable table = (HTable) object;
                String tableName = HBaseUtils.getTableNameWithNamespace(table);
                // Family and qualifier arrive as byte arrays and are decoded with Bytes.toString
                // so that the command text is readable.
                String family = Bytes.toString((byte[]) (byte[]) args[1]);
                String qualifier = Bytes.toString((byte[]) (byte[]) args[2]);
                CompareOperator op = (CompareOperator) args[3];
                Filter filter = (Filter) args[5];
                String parsedCheckAndMutate;
                // args[7] is either a single Mutation or a RowMutations
                if (args[7] instanceof Mutation) {
                    parsedCheckAndMutate = HBaseUtils.parseCheckAndMutate(family, qualifier, op, filter,
                            (Mutation) args[7]);
                } else {
                    parsedCheckAndMutate = HBaseUtils.parseCheckAndMutations(family, qualifier, op, filter,
                            (RowMutations) args[7]);
                }
                // The collector is started before the span, the same order as in the other table
                // interceptors.
                HBaseCollector.onStart(tableName, parsedCheckAndMutate);

                SpanEvent event = TraceCollector.onStart(className, methodName, "HBase");
                if (event != null) {
                    event.addTag("Table Name", tableName);
                    event.addTag("Command", parsedCheckAndMutate);
                }
            }
        } catch (Exception doCheckAndMutateException) {
            LogFactory.getLogger().log(Level.SEVERE, "", doCheckAndMutateException);
        }

        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {

        try {
            if (HBaseCollector.INSTANCE.isEnable()) {
                TraceCollector.onError(e);
                HBaseCollector.onRequestError(TraceCollector.getTraceId());
                HBaseCollector.onException(e);
            }
        } catch (Exception doCheckAndMutateException) {
            LogFactory.getLogger().log(Level.SEVERE, "", doCheckAndMutateException);
        }

    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {

        try {
            if (HBaseCollector.INSTANCE.isEnable()) {
                boolean mutate = false;
                try {
                    // The class is looked up by name on every call. The cast below runs only after
                    // the lookup succeeds, so when the class cannot be found only the Boolean
                    // branch runs.
                    Class<?> cls = Class.forName("org.apache.hadoop.hbase.client.CheckAndMutateResult");
                    // A null result, or a result of another type, leaves mutate false.
                    if (cls.isInstance(result)) {
                        CheckAndMutateResult ret = (CheckAndMutateResult) result;
                        mutate = ret.isSuccess();
                    }
                } catch (ClassNotFoundException classExp) {
                    // older clients return a plain Boolean
                    mutate = Boolean.TRUE.equals(result);
                }
                // Example: a result whose isSuccess() is true adds 1 to the update counter and
                // tags Rows Updated "1". With false, only the closing calls run.
                if (mutate) {
                    HBaseCollector.incrementUpdateRowCount(1L);
                    SpanEvent event = TraceCollector.getSpanEvent();
                    if (event != null) {
                        event.addTag("Rows Updated", "1");
                    }
                }
                // The closing calls run whether or not the check passed.
                HBaseCollector.onFinally();
                TraceCollector.onFinally();
            }
        } catch (Exception doCheckAndMutateException) {
            LogFactory.getLogger().log(Level.SEVERE, "", doCheckAndMutateException);
        }

    }

}
