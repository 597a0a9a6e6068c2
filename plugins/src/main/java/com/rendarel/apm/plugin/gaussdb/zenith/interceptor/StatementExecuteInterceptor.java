/*
 * Follows the same start, error and finally flow as the prepared-statement interceptor, but for
 * plain statements. Here the hooked method takes the statement as its first argument and the SQL
 * string as its second. The span's sql tag gets the text after SqlParserUtil.parse, while the raw
 * text goes to the stats aggregators and to the originSql tag when that is configured. In
 * onFinally, the derived row counts go to the collector's connection-end and finally reports and
 * then to the trace. A disabled collector makes every hook return at once.
 */
package com.rendarel.apm.plugin.gaussdb.zenith.interceptor;

import com.huawei.gauss.jdbc.inner.GaussResultSetImpl;
import com.huawei.gauss.jdbc.inner.GaussStatementImpl;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.SqlParserUtil;
import com.rendarel.apm.plugin.gaussdb.zenith.GaussTrace;
import com.rendarel.apm.plugin.gaussdb.zenith.GaussUtils;
import com.rendarel.apm.plugin.gaussdb.zenith.collector.GaussDbCollector;

import java.sql.ResultSet;

public class StatementExecuteInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            // use config
            if (!GaussDbCollector.INSTANCE.isEnable()) {
                return null;
            }
            GaussStatementImpl statement = (GaussStatementImpl) args[0];
            String sql = (String) args[1];
            Integer id = GaussUtils.getConnectionId(statement);

            // wrapper for Operation onStartMethod for JdbcConnectionAggregator & JdbcStatsAggregator
            GaussUtils.onStatementStart(sql, id);
            // Parsing happens only on this enabled path, since the check above returns before any
            // work when the collector is off.
            GaussTrace.onStart(className, methodName, SqlParserUtil.parse(sql), sql, id);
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
            // Only the SQL argument is read here; the statement is not needed to record the error.
            String sql = (String) args[1];

            // wrapper for Operation onError for JdbcConnectionAggregator & JdbcStatsAggregator
            GaussUtils.onStatementError(e, sql);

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
            GaussStatementImpl statement = (GaussStatementImpl) args[0];
            String sql = (String) args[1];
            int readRowCount = 0;
            // An update count of 0 with 4 read rows gives -4 after the subtraction, which is
            // floored to 0. The collector then gets updated 0 and read 4, and the trace tags only
            // readRowCount.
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
            GaussDbCollector.onConnectionEnd(sql, updatedRowCount, readRowCount);

            GaussDbCollector.onFinally(updatedRowCount, readRowCount);
            GaussTrace.onFinally(updatedRowCount, readRowCount);
        } catch (Exception stmtExecuteException) {
            LogFactory.getLogger().log(Level.SEVERE, "", stmtExecuteException);
        }
    }

}
