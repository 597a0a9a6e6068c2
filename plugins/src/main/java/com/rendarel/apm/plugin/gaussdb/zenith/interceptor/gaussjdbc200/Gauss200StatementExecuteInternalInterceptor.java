/*
 * Wraps the gauss200 driver's internal statement execution. onStart labels the SQL, looks up the
 * connection id and starts metrics and tracing, onError reports the failure, and onFinally reads
 * update and read row counts and ends metrics and the trace. Each phase returns early when
 * GaussDbCollector is disabled. Each also expects the CachedQuery as the first intercepted
 * argument and, for origin SQL, the ParameterList as the second. The class keeps no fields, so
 * anything linking the phases is held outside it.
 */
package com.rendarel.apm.plugin.gaussdb.zenith.interceptor.gaussjdbc200;

import com.huawei.gauss200.jdbc.core.CachedQuery;
import com.huawei.gauss200.jdbc.core.ParameterList;
import com.huawei.gauss200.jdbc.jdbc.PgResultSet;
import com.huawei.gauss200.jdbc.jdbc.PgStatement;
import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.gaussdb.zenith.GaussTrace;
import com.rendarel.apm.plugin.gaussdb.zenith.GaussUtils;
import com.rendarel.apm.plugin.gaussdb.zenith.collector.GaussDbCollector;

import java.util.List;

public class Gauss200StatementExecuteInternalInterceptor implements Interceptor {
    @Override
    public Object[] onStart(Object statementObject, Object[] objects, String className, String methodName) {
        if (!GaussDbCollector.INSTANCE.isEnable()) {
            return null;
        }
        try {
            CachedQuery cachedQuery = (CachedQuery) objects[0];

            // The cache key is either the SQL string itself or an instrumented object whose first
            // field holds it; any other key leaves the label as Unknown.
            Object key = cachedQuery.key;
            // sql
            String sql = "Unknown";
            if (key instanceof String) {
                sql = (String) key;
            } else if (key instanceof AttributeAccess) {
                sql = String.valueOf(((AttributeAccess) key).getLopsFileds()[0]);
            }
            String originSql = null;
            // With the option off, originSql stays null and is passed to GaussTrace as null.
            if (GaussDbCollector.CONFIG.isParseOriginSql()) {
                //parameter
                originSql = cachedQuery.query.toString((ParameterList) objects[1]);
            }

            PgStatement statement = (PgStatement) statementObject;

            // A null id, from an uninstrumented connection, makes onStatementStart skip metrics,
            // while tracing below still runs.
            Integer id = GaussUtils.getConnectionId(statement);
            //start to collect statement metrics
            GaussUtils.onStatementStart(sql, id);
            //start to trace statement
            GaussTrace.onStart(className, methodName, sql, originSql, id);
        } catch (Exception stmtExecuteException) {
            // Logged and swallowed so the driver's execution goes ahead.
            LogFactory.getLogger().log(Level.INFO, "StatementExecuteInterceptor onStart error", stmtExecuteException);
        }
        return null;
    }

    @Override
    public void onError(Object object, Object[] objects, Throwable throwable, String className, String methodName) {
        if (!GaussDbCollector.INSTANCE.isEnable()) {
            return;
        }
        try {
            //sql
            CachedQuery cachedQuery = (CachedQuery) objects[0];
            // This uses the query's native SQL, not the cache key used in onStart, so the label
            // can differ between phases.
            String sql = cachedQuery.query.getNativeSql();
            //set statement exception if the situation is matched
            GaussUtils.onStatementError(throwable, sql);
            //trace onerror
            GaussTrace.onError(throwable);
        } catch (Exception stmtExecuteException) {
            LogFactory.getLogger().log(Level.INFO, "", stmtExecuteException);
        }
    }

    @Override
    public void onFinally(Object object, Object[] objects, Object result, String className, String methodName) {
        if (!GaussDbCollector.INSTANCE.isEnable()) {
            return;
        }
        try {
            PgStatement statement = (PgStatement) object;
            CachedQuery cachedQuery = (CachedQuery) objects[0];
            //sql
            String sql = cachedQuery.query.getNativeSql();
            //get update count
            int readRowCount = 0;
            // Under JDBC this is -1 when the result is a result set or there is no update count,
            // and that value is passed on unchanged.
            int updatedRowCount = statement.getUpdateCount();
            //get result size
            PgResultSet resultSet = (PgResultSet) statement.getResultSet();
            // A missing result set is null and fails instanceof, leaving readRowCount at 0;
            // otherwise the first field is read as the row List and its size taken.
            if (resultSet instanceof AttributeAccess) {
                readRowCount = ((List) ((AttributeAccess) resultSet).getLopsFileds()[0]).size();
            }
            //end to collect statement metrics
            GaussDbCollector.onConnectionEnd(sql, updatedRowCount, readRowCount);

            //update connection metrics
            GaussDbCollector.onFinally(updatedRowCount, readRowCount);
            //finally trace
            GaussTrace.onFinally(updatedRowCount, readRowCount);
        } catch (Exception stmtExecuteException) {
            // onFinally logs at SEVERE, while onStart and onError log at INFO.
            LogFactory.getLogger().log(Level.SEVERE, "", stmtExecuteException);
        }

    }
}
