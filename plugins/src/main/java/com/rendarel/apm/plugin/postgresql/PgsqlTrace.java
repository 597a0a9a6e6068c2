/*
 * Drives the tracing side of a PostgreSQL statement through TraceCollector's current span. onStart
 * opens a span and tags it, onError records the failure, and onFinally adds row counts and closes
 * the span. Each method returns at once while PgsqlCollector is disabled.
 */
package com.rendarel.apm.plugin.postgresql;

import com.rendarel.apm.bootstrap.plugin.sql.Helper;
import com.rendarel.apm.bootstrap.plugin.sql.collector.SqlIdThreadLocal;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.postgresql.collector.PgsqlCollector;

public class PgsqlTrace {

    public static void onStart(String className,String methodName,String parsedSql,String originSql,Integer id){
        if(!PgsqlCollector.INSTANCE.isEnable()){
            return;
        }
        // A null span means nothing was opened here, so no tags are added.
        SpanEvent spanEvent = TraceCollector.onStart(className,methodName, "Postgresql");
        if(spanEvent!=null){
            // Passes the configured sqlSize as the limit for the sql tag, and for originSql below.
            spanEvent.addTag("sql",parsedSql,PgsqlCollector.CONFIG.getSqlSize());
            spanEvent.addTag("sqlId", (String) SqlIdThreadLocal.THREAD_LOCAL.get());
            if(PgsqlCollector.CONFIG.isParseOriginSql()){
                spanEvent.addTag("originSql",originSql,PgsqlCollector.CONFIG.getSqlSize());
            }
            // The database name comes from the resource map that ConnectionInterceptor filled when
            // the connection was created.
            if(id!=null){
                String dBName = Helper.CONNECTION_TARGET_MAP.getResource(id);
                spanEvent.addTag("DBName",dBName);
            }
        }
    }

    public static void onError(Throwable e){
        if(!PgsqlCollector.INSTANCE.isEnable()){
            return;
        }
        TraceCollector.onError(e);
    }

    public static void onFinally(int updateRowCount,int readRowCount){
        if(!PgsqlCollector.INSTANCE.isEnable()){
            return;
        }
        // Counts of zero or less are left out, so a plain SELECT, whose JDBC update count is -1,
        // gets no updateRowCount tag.
        if(updateRowCount>0){
            TraceCollector.addTag("updateRowCount",String.valueOf(updateRowCount));
        }
        if(readRowCount>0){
            TraceCollector.addTag("readRowCount",String.valueOf(readRowCount));
        }
        TraceCollector.onFinally();
    }
}
