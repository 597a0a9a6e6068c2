/*
 * Traces single-row HBase writes on an HTable. onStart opens an HBase collector entry and a trace
 * span tagged with the table and the parsed mutation. onError marks the current thread as failed
 * and reports the exception. onFinally counts rows, closes both collectors and clears the mark.
 * The per-thread flag is the only state the three hooks share, and each hook catches and logs its
 * own exceptions so they do not reach the instrumented call.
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
import org.apache.hadoop.hbase.client.Result;

public class MutationInterceptor implements Interceptor {

	/**
	 * Per-thread failure mark, set by onError and read, then reset to FALSE, by onFinally; null,
	 * as on a thread's first call, counts as no error.
	 */
	private final ThreadLocal<Boolean> hasErrorLocal = new ThreadLocal<Boolean>();

	public Object[] onStart(Object target, Object[] args, String className,
			String methodName) {

		try {
			if (HBaseCollector.INSTANCE.isEnable()) {
				HTable table = (HTable) target;
				String tableName = HBaseUtils.getTableNameWithNamespace(table);
				// Any method routed here must take a Mutation as its first argument; otherwise
				// this cast throws and the collector entry and span are never opened.
				Mutation mutation = (Mutation) args[0];
				String command = HBaseUtils.parseMutation(mutation);
				HBaseCollector.onStart(tableName, command);
				SpanEvent spanEvent = TraceCollector.onStart(className,
						methodName, "HBase");
				if (spanEvent != null) {
					spanEvent.addTag("Table Name", tableName);
					spanEvent.addTag("Command", command);
				}
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}

		return new Object[0];
	}

	public void onError(Object target, Object[] args, Throwable e,
			String className, String methodName) {

		try {
			if (HBaseCollector.INSTANCE.isEnable()) {
				hasErrorLocal.set(Boolean.TRUE);
				// 错误信息和异常信息输出到 trace 中
				TraceCollector.onError(e);
				HBaseCollector.onRequestError(TraceCollector.getTraceId());
				HBaseCollector.onException(e);
			}
		} catch (Exception e2) {
			LogFactory.getLogger().log(Level.SEVERE, "", e2);
		}
	}

	public void onFinally(Object target, Object[] args, Object result,
			String className, String methodName) {

		try {
			if (HBaseCollector.INSTANCE.isEnable()) {
				SpanEvent spanEvent = TraceCollector.getSpanEvent();
				// for append, increment
				if (result instanceof Result && !((Result) result).isEmpty()) {
					HBaseCollector.incrementQueryRowCount(1L);
					if (spanEvent != null) {
						spanEvent.addTag("Rows Queried", String.valueOf(1));
					}
				}
				Boolean hasError = hasErrorLocal.get();
				// A failed delete leaves the flag TRUE, so nothing is counted; a successful put
				// returns no Result and counts one updated row.
				if (hasError == null || hasError.equals(Boolean.FALSE)) {
					HBaseCollector.incrementUpdateRowCount(1L);
					if (spanEvent != null) {
						spanEvent.addTag("Rows Updated", String.valueOf(1));
					}
				}
				HBaseCollector.onFinally();
				TraceCollector.onFinally();
				hasErrorLocal.set(Boolean.FALSE);
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
	}

}
