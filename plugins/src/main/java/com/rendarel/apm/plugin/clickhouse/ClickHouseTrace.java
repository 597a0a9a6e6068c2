/*
 * Reports ClickHouse statement execution to the trace collector as a span. onStart opens a span
 * tagged with the SQL, the thread's SQL id, the optional origin SQL and the connection's target
 * name. onError records a failure, and onFinally adds row-count tags and closes the span. Each
 * method does nothing while the ClickHouse collector is disabled, so calls are expected in start,
 * optional error, finally order.
 */
package com.rendarel.apm.plugin.clickhouse;

import com.rendarel.apm.bootstrap.plugin.sql.Helper;
import com.rendarel.apm.bootstrap.plugin.sql.collector.SqlIdThreadLocal;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.clickhouse.collector.ClickHouseCollector;

public class ClickHouseTrace
{
	public static void onStart(String tag, String jdkMethod, String inSql, String originSql, Integer id)
	{
		if (ClickHouseCollector.INSTANCE.isEnable())
		{
			SpanEvent e = TraceCollector.onStart(tag, jdkMethod, "ClickHouse");
			// TraceCollector.onStart may return null; in that case no tags are added.
			if (e != null) {
				e.addTag("sql", inSql, ClickHouseCollector.CONFIG.getSqlSize());
				e.addTag("sqlId", SqlIdThreadLocal.THREAD_LOCAL.get());

				if (ClickHouseCollector.CONFIG.isParseOriginSql() ) {
					e.addTag("originSql", originSql, ClickHouseCollector.CONFIG.getSqlSize());
				}

				if (id != null) {
					String key = Helper.CONNECTION_TARGET_MAP.getResource(id);
					e.addTag("DBName", key);
				}
			}
		}
	}
	
	public static void onError(Throwable e)
	{
		if (ClickHouseCollector.INSTANCE.isEnable())
			TraceCollector.onError(e);
	}
	
	public static void onFinally(int updateRowCount, int readRowCount)
	{
		if (ClickHouseCollector.INSTANCE.isEnable()) 
		{
			// Counts of zero or below are left off the span rather than tagged.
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
