/*
 * Turns MySQL statement events into trace spans while the collector is enabled. onStart opens a
 * client span tagged with the SQL text and the database target, onError records a failure on the
 * current span, and onFinally adds row counts and ends the span. When the statement read rows,
 * body detail is on and a result set is given, the span is handed to the result set instead of
 * being ended the usual way.
 */
package com.rendarel.apm.bootstrap.plugin.mysql.collector;

import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.bootstrap.otel.ConstantsTrace;
import com.rendarel.apm.bootstrap.otel.OtelSpanKind;
import com.rendarel.apm.bootstrap.plugin.sql.CollectorNames;
import com.rendarel.apm.bootstrap.plugin.sql.Helper;
import com.rendarel.apm.bootstrap.plugin.sql.collector.ResultSetAttribute;
import com.rendarel.apm.bootstrap.plugin.sql.collector.SqlIdThreadLocal;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

/**
 * mysql采集器，采集mysql监控日志
 *
 */
public class MysqlTrace {
    
    private static final Logger LOGGER = LogFactory.getLogger();
    
    public static void onStart(String className, String methodName, String sql, String originSql, Integer id) {
        if (MysqlCollector.INSTANCE.isEnable()) {
            // A null span means no tags or attributes are added for this statement.
            SpanEvent spanEventReport = TraceCollector.onStart(className, methodName, CollectorNames.COLLECTOR_MYSQL, sql, OtelSpanKind.CLIENT);
            if (spanEventReport != null) {
                // The sqlId tag takes whatever SqlIdThreadLocal holds for the current thread.
                spanEventReport.addTag("sqlId", SqlIdThreadLocal.THREAD_LOCAL.get());
                spanEventReport.addTag("sql", sql, MysqlCollector.CONFIG.getSqlSize());
                // The original SQL is tagged only when it is present and parseOriginSql is on;
                // both SQL tags are cut to the configured SQL size.
                if (originSql != null && MysqlCollector.CONFIG.isParseOriginSql()) {
                    spanEventReport.addTag("originSql", originSql, MysqlCollector.CONFIG.getSqlSize());
                }

                if (id != null) {
                    // The connection id selects the target string kept under that id in
                    // Helper.CONNECTION_TARGET_MAP.
                    String dBName = Helper.CONNECTION_TARGET_MAP.getResource(id);
                    spanEventReport.addTag("DBName", dBName);                
                    // 组装OTEL的tag信息，按照mysql场景，db addr不用组装
                    TraceCollector.addOtelAttribute(ConstantsTrace.AttributeDBConnectionString.toString(), dBName);
                }

                // 组装OTEL的tag信息，按照mysql场景，固定字段
                TraceCollector.addOtelAttribute(ConstantsTrace.AttributeDBSystem.toString(), ConstantsTrace.AttributeDBSystemMySQL.toString());
                // The statement attribute receives sql without a size limit, unlike the sql tag
                // above.
                TraceCollector.addOtelAttribute(ConstantsTrace.AttributeDBStatement.toString(), sql);
            }
        }
    }
    
    public static void onError(Throwable e) {
        if (MysqlCollector.INSTANCE.isEnable()) {
            TraceCollector.onError(e);
        }
    }
    
    /**
     * Trace复写onfinally()方法.
     * 
     * @param updateRowCount
     *        更新的行数
     * @param readRowCount
     *        读取的行数
     * @param resultSet
     *        结果集
     */
    public static void onFinally(int updateRowCount, int readRowCount, TransformAccess resultSet) {
        if (MysqlCollector.INSTANCE.isEnable()) {
            // Counts of zero or less add no tag.
            if (updateRowCount > 0) {
                TraceCollector.addTag("updateRowCount", String.valueOf(updateRowCount));
            }
            if (readRowCount > 0) {
                TraceCollector.addTag("readRowCount", String.valueOf(readRowCount));
            }
            // 采样开关关闭的只上报tag
            if (readRowCount == 0 || !MysqlCollector.CONFIG.isBodyDetail() || resultSet == null) {
                // Any one of the three conditions ends the span here.
                TraceCollector.onFinally();
            } else {
                // 不改变trace，给resultSet的结果集消费加上运行时间
                SpanEvent spanEvent = TraceCollector.onFinally(false);
                if (spanEvent != null) {
                    ResultSetAttribute resultSetAttribute = new ResultSetAttribute();
                    resultSetAttribute.setSpanEvent(spanEvent);
                    // The span is stored on the result set so the code that reads its rows can
                    // reach it; when TraceCollector.onFinally(false) returns null, nothing is
                    // attached.
                    resultSet.setLopsAttribute(resultSetAttribute);
                }
            }
        }
    }
}
