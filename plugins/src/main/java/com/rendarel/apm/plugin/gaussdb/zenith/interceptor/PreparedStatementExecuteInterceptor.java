/*
 * Times and traces prepared-statement execution on the driver. The hooked method receives the
 * statement as its first argument, and the SQL is read from the first attribute field attached to
 * that statement. onStart feeds the stats aggregators and opens a trace span, and onError records
 * the failure in both. onFinally works out the updated and read row counts and reports them to the
 * collector and to the trace. Each hook does nothing when the collector is disabled, and each
 * catches and logs its own exceptions so they do not propagate into the driver call.
 */
package com.rendarel.apm.plugin.gaussdb.zenith.interceptor;

import com.huawei.gauss.jdbc.inner.GaussPrepareStmtImpl;
import com.huawei.gauss.jdbc.inner.GaussResultSetImpl;
import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.gaussdb.zenith.GaussTrace;
import com.rendarel.apm.plugin.gaussdb.zenith.GaussUtils;
import com.rendarel.apm.plugin.gaussdb.zenith.collector.GaussDbCollector;

import java.sql.ResultSet;

public class PreparedStatementExecuteInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            // use config
            if (!GaussDbCollector.INSTANCE.isEnable()) {
                // null is returned both here and after a normal start, so no start values are
                // handed on to the later hooks.
                return null;
            }
            GaussPrepareStmtImpl statement = (GaussPrepareStmtImpl) args[0];
            Object[] attributes = ((AttributeAccess) statement).getLopsFileds();
            String sql = (String) attributes[0];
            Integer id = GaussUtils.getConnectionId(statement);

            // wrapper for Operation onStartMethod for JdbcConnectionAggregator & JdbcStatsAggregator
            GaussUtils.onStatementStart(sql, id);
            // The same unparsed SQL goes in as both sql and originSql, unlike the plain statement
            // path, which parses it first.
            GaussTrace.onStart(className, methodName, sql, sql, id);
        } catch (Exception stmtExecuteException) {
            LogFactory.getLogger().log(Level.SEVERE, "", stmtExecuteException);
        }
        return null;
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
        try {
            // use config
            if (!GaussDbCollector.INSTANCE.isEnable()) {
                return;
            }
            GaussPrepareStmtImpl statement = (GaussPrepareStmtImpl) args[0];
            Object[] attributes = ((AttributeAccess) statement).getLopsFileds();
            String originSql = (String) attributes[0];

            // wrapper for Operation onError for JdbcConnectionAggregator & JdbcStatsAggregator
            GaussUtils.onStatementError(e, originSql);
            // trace
            GaussTrace.onError(e);
        } catch (Exception stmtExecuteException) {
            LogFactory.getLogger().log(Level.SEVERE, "", stmtExecuteException);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {
            // use config
            if (!GaussDbCollector.INSTANCE.isEnable()) {
                return;
            }
            GaussPrepareStmtImpl statement = (GaussPrepareStmtImpl) args[0];
            Object[] attributes = ((AttributeAccess) statement).getLopsFileds();
            String originSql = (String) attributes[0];
            int readRowCount = 0;
            // Read rows are subtracted from the update count and the result is floored at zero.
            // For example, an update count of 5 with 2 read rows gives 3, while the JDBC value -1
            // for a result-set result with 10 read rows gives -11, which is stored as 0.
            int updatedRowCount = statement.getUpdateCount();
            ResultSet resultSet = statement.getResultSet();
            if (resultSet instanceof GaussResultSetImpl) {
                readRowCount = GaussUtils.getReadRows((GaussResultSetImpl) resultSet);
            }
            // check updatedRowCount
            updatedRowCount -= readRowCount;
            if (updatedRowCount < 0) {
                updatedRowCount = 0;
            }

            GaussDbCollector.onConnectionEnd(originSql, updatedRowCount, readRowCount);

            GaussDbCollector.onFinally(updatedRowCount, readRowCount);
            GaussTrace.onFinally(updatedRowCount, readRowCount);
        } catch (Exception stmtExecuteException) {
            LogFactory.getLogger().log(Level.SEVERE, "", stmtExecuteException);
        }
    }
}
