/*
 * Opens, annotates and closes the trace span for a GoldenDB statement, shared by the statement
 * interceptors. onStart starts a client span and tags it with the SQL, the thread's SQL id and the
 * connection's target. onFinally tags row counts, and when rows were read with detail capture on,
 * it hands the span event to the result set so row samples can be added later. Each method does
 * nothing while the collector is disabled.
 */
package com.rendarel.apm.plugin.goldenDB.util;

import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.bootstrap.otel.ConstantsTrace;
import com.rendarel.apm.bootstrap.otel.OtelSpanKind;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.bootstrap.plugin.sql.Helper;
import com.rendarel.apm.bootstrap.plugin.sql.collector.ResultSetAttribute;
import com.rendarel.apm.bootstrap.plugin.sql.collector.SqlIdThreadLocal;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

public class GoldenDBTrace {
    private static final Logger LOGGER = LogFactory.getLogger();

    public static void onStart(String className, String methodName, String sql, String originSql, Integer id) {
        if(MysqlCollector.INSTANCE.isEnable()){

            SpanEvent spanEventReport = TraceCollector.onStart(className, methodName, "GoldenDB", sql, OtelSpanKind.CLIENT);
            // Tags are added only when TraceCollector.onStart returned a span event. Both sql and
            // originSql are cut to getSqlSize.
            if (spanEventReport != null) {
                spanEventReport.addTag("sqlId", (String) SqlIdThreadLocal.THREAD_LOCAL.get());
                spanEventReport.addTag("sql", sql, MysqlCollector.CONFIG.getSqlSize());
                if (originSql!=null&&MysqlCollector.CONFIG.isParseOriginSql()) {
                    spanEventReport.addTag("originSql", originSql, MysqlCollector.CONFIG.getSqlSize());
                }
                if (id != null) {

                    // The id indexes Helper's connection target map, and the resolved name becomes
                    // both a tag and the OTel connection-string attribute.
                    String dBName = Helper.CONNECTION_TARGET_MAP.getResource(id);
                    spanEventReport.addTag("DBName", dBName);
                    TraceCollector.addOtelAttribute(ConstantsTrace.AttributeDBConnectionString.toString(),dBName);
                }
                TraceCollector.addOtelAttribute(ConstantsTrace.AttributeDBSystem.toString(), ConstantsTrace.AttributeDBSystemMySQL.toString());
                TraceCollector.addOtelAttribute(ConstantsTrace.AttributeDBStatement.toString(), sql);
            }
        }
    }

    public static void onError(Throwable e){
        if(MysqlCollector.INSTANCE.isEnable()){
            TraceCollector.onError(e);
        }
    }



    public static void onFinally(int updateRowCount, int readRowCount, TransformAccess resultSet){
        if(MysqlCollector.INSTANCE.isEnable()){
            // Counts at or below zero, such as an update count of -1, are not tagged.
            if (updateRowCount > 0) {
                TraceCollector.addTag("updateRowCount", String.valueOf(updateRowCount));
            }

            if (readRowCount > 0) {
                TraceCollector.addTag("readRowCount", String.valueOf(readRowCount));
            }

            //collect body
            if(readRowCount!=0&&MysqlCollector.CONFIG.isBodyDetail()&&resultSet!=null) {
                SpanEvent spanEvent = TraceCollector.onFinally(false);
                if(spanEvent!=null){
                    ResultSetAttribute resultSetAttribute = new ResultSetAttribute();
                    resultSetAttribute.setSpanEvent(spanEvent);
                    resultSet.setLopsAttribute(resultSetAttribute);
                }
            } else {
                TraceCollector.onFinally();
            }
        }

    }


}
