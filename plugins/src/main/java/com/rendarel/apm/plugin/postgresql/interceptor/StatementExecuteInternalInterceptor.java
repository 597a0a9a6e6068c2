/*
 * Wraps the driver's internal statement execution. Start reads the SQL from the CachedQuery
 * argument, begins connection and statement stats, and opens a trace span. Error records the
 * failure. Finally collects update and read row counts and closes the stats and the span. args[0]
 * must be the CachedQuery, and args[1] its ParameterList when origin SQL parsing is on. All work
 * is skipped while the collector is disabled, and an Exception is logged rather than thrown.
 */
package com.rendarel.apm.plugin.postgresql.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.postgresql.PgUtils;
import com.rendarel.apm.plugin.postgresql.PgsqlTrace;
import com.rendarel.apm.plugin.postgresql.collector.PgsqlCollector;

import java.util.List;

import org.postgresql.core.CachedQuery;
import org.postgresql.core.ParameterList;
import org.postgresql.jdbc.PgResultSet;
import org.postgresql.jdbc.PgStatement;

public class StatementExecuteInternalInterceptor implements Interceptor {

    @Override
    public java.lang.Object[] onStart(java.lang.Object statementObject, java.lang.Object[] args, java.lang.String className, java.lang.String methodName) {
        try {
            if (PgsqlCollector.INSTANCE.isEnable()) {
                PgStatement statement = (PgStatement) statementObject;

                CachedQuery cachedQuery = (CachedQuery) args[0];

                // The SQL stays Unknown when the cache key is neither a String nor an
                // AttributeAccess.
                String sql = "Unknown";
                Object key = cachedQuery.key;
                if(key instanceof String){
                    sql = (String) key;
                }else if(key instanceof AttributeAccess){
                    // For a non-String key, the text is taken from the first stored field of the
                    // key object.
                    sql = String.valueOf(((AttributeAccess) key).getLopsFileds()[0]);
                }

                String originSql = null;
                if(PgsqlCollector.CONFIG.isParseOriginSql()){
                    // Renders the query with its bound parameters, only when parseOriginSql is
                    // set.
                    originSql = cachedQuery.query.toString((ParameterList)args[1]);
                }

                // The id may be null. The stats then skip this statement, and the span still opens
                // but gets no DBName tag.
                Integer id = PgUtils.getConnectionId(statement);
                PgUtils.onStatementStart(sql,id);

                PgsqlTrace.onStart(className,methodName,sql,originSql,id);

            }
        } catch (Exception stmtExecuteException) {
            LogFactory.getLogger().log(Level.SEVERE, "StatementExecuteInterceptor onStart error", stmtExecuteException);
        }
        return null;
    }

    @Override
    public void onError(java.lang.Object object, java.lang.Object[] args, java.lang.Throwable e, java.lang.String className, java.lang.String methodName) {
        try {
            if (PgsqlCollector.INSTANCE.isEnable()) {
                CachedQuery cachedQuery = (CachedQuery) args[0];
                // The error and finally paths use the query's native SQL, not the cache-key text
                // used at start.
                String sql = cachedQuery.query.getNativeSql();
                PgUtils.onStatementError(sql, e);
                PgsqlTrace.onError(e);
            }
        } catch (Exception stmtExecuteException) {
            LogFactory.getLogger().log(Level.SEVERE, "", stmtExecuteException);
        }
    }

    @Override
    public void onFinally(java.lang.Object object, java.lang.Object[] args, java.lang.Object result, java.lang.String className, java.lang.String methodName) {
        try {
            if (PgsqlCollector.INSTANCE.isEnable()) {
                PgStatement statement = (PgStatement) object;
                CachedQuery cachedQuery = (CachedQuery) args[0];
                String sql = cachedQuery.query.getNativeSql();

                int readRowCount=0;
                // getUpdateCount is -1 for a query that returns rows. onConnectionEnd turns it
                // into 0 and the trace omits it.
                int updatedRowCount = statement.getUpdateCount();
                PgResultSet resultSet = (PgResultSet) statement.getResultSet();
                // Read rows are the size of the list in the result set's first stored field.
                // Without a result set, or when it is not an AttributeAccess, the count stays 0.
                if(resultSet instanceof AttributeAccess){
                    readRowCount = ((List) ((AttributeAccess) resultSet).getLopsFileds()[0]).size();
                }

                // The same counts go to the connection aggregator, then the statement aggregator,
                // then the trace span.
                PgsqlCollector.onConnectionEnd(sql,updatedRowCount,readRowCount);
                PgsqlCollector.onFinally(updatedRowCount,readRowCount);

                PgsqlTrace.onFinally(updatedRowCount,readRowCount);
            }
        } catch (Exception stmtExecuteException) {
            LogFactory.getLogger().log(Level.SEVERE, "", stmtExecuteException);
        }
    }

}
