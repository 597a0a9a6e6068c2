/*
 * Times and traces each ClickHouse statement sent through the driver's statement class. onStart
 * works out the SQL from a String argument or a Writer, reads the connection id and cluster URLs,
 * and opens a statement record and a trace span. onError reports the failure, and onFinally reads
 * row counts from the response summary and closes both records. Every hook does nothing while
 * ClickHouseCollector is disabled. onStart sets the exclude-plugin flag that onFinally removes, so
 * the flag is cleared only if both see collection enabled.
 */
package com.rendarel.apm.plugin.clickhouse.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.ExcludePluginLocal;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.clickhouse.ClickHouseTrace;
import com.rendarel.apm.plugin.clickhouse.ClickHouseUtils;
import com.rendarel.apm.plugin.clickhouse.collector.ClickHouseCollector;

import ru.yandex.clickhouse.ClickHouseConnectionImpl;
import ru.yandex.clickhouse.ClickHousePreparedStatementImpl;
import ru.yandex.clickhouse.ClickHouseStatementImpl;
import ru.yandex.clickhouse.Writer;
import ru.yandex.clickhouse.response.ClickHouseResponseSummary;

public class SendInputInterceptor implements Interceptor {
    /**
     * Records the driver jar version each time an instance is built, taken from the protection
     * domain of ClickHouseConnectionImpl.
     */
    public SendInputInterceptor() {
        ClickHouseCollector.setDriverVersion(Util.getJarVersionFromProtectionDomain(ClickHouseConnectionImpl.class.getProtectionDomain()));
    }

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            if (ClickHouseCollector.INSTANCE.isEnable()) {
                ClickHouseStatementImpl keepAliveStatement = (ClickHouseStatementImpl)object;
                String originSql = getSql(args);
                // originSql keeps the argument as sent. For a prepared statement whose class
                // exposes fields, parsedSql is replaced by its captured "sql" field; both texts go
                // to the trace, while the statement record uses parsedSql.
                String parsedSql = originSql;

                // preparedStatement需要解析sql
                if (object instanceof ClickHousePreparedStatementImpl
                        && object instanceof AttributeAccess) {
                    parsedSql = (String)((AttributeAccess)object).getLopsFileds()[0];
                }

                // Both values come from the attribute map that ConnectionInitInterceptor filled;
                // the "urls" entry exists only for connections opened through a balanced data
                // source.
                Integer dbId = ClickHouseUtils.getConnectionId(keepAliveStatement);
                String clusterUrls = ClickHouseUtils.getClusterUrlsElseNull(keepAliveStatement);
                ClickHouseUtils.onStatementStart(parsedSql, dbId, clusterUrls);

                ClickHouseTrace.onStart(className, methodName, parsedSql, originSql, dbId);

                ExcludePluginLocal.EXCLUDE_PLUGIN_FLAG.set(Boolean.TRUE);
            }
        } catch (Exception stmtExecuteException) {
            LogFactory.getLogger().log(Level.SEVERE, "StatementExecuteInterceptor onStart error",
                    stmtExecuteException);
        }
        return null;
    }

    @Override
    public void onError(Object object, Object[] args, Throwable throwable, String className,
            String methodName) {
        try {
            if (ClickHouseCollector.INSTANCE.isEnable()) {
                String sql = getSql(args);
                // Uses the raw argument text, not the prepared-statement field that onStart used.
                ClickHouseUtils.onStatementError(sql, throwable);

                ClickHouseTrace.onError(throwable);
            }
        } catch (Exception stmtExecuteException) {
            LogFactory.getLogger().log(Level.SEVERE, "", stmtExecuteException);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object ret, String className,
            String methodName) {
        try {
            if (ClickHouseCollector.INSTANCE.isEnable()) {
                ClickHouseStatementImpl keepAliveStatement = (ClickHouseStatementImpl)object;
                String sql = getSql(args);
                // Both counts stay 0 when the summary is null or the method is missing. The long
                // values are narrowed to int, so counts above Integer.MAX_VALUE wrap.
                int readRows = 0;
                int updatedRows = 0;
                try {
                    ClickHouseResponseSummary summary = keepAliveStatement.getResponseSummary();
                    if (summary != null) {
                        readRows = (int)summary.getReadRows();
                        updatedRows = (int)summary.getWrittenRows();
                    }
                } catch (NoSuchMethodError e) {
                    // keepAliveStatement并没有getResponseSummary()方法
                }
                // The collector is updated before the trace, and the flag is removed last, after
                // all three calls succeed.
                ClickHouseCollector.onConnectionEnd(sql, updatedRows, readRows);
                ClickHouseCollector.onFinally(updatedRows, readRows);
                ClickHouseTrace.onFinally(updatedRows, readRows);

                ExcludePluginLocal.EXCLUDE_PLUGIN_FLAG.remove();
            }
        } catch (Exception stmtExecuteException) {
            LogFactory.getLogger().log(Level.SEVERE, "", stmtExecuteException);
        }
    }

    /**
     * args[0] is a String for getInputStream and a Writer for sendStream (see
     * ClickHouseStatementImplListener); any other type yields "unknown". An empty array throws,
     * and the callers' catch blocks log it.
     */
    private String getSql(Object[] args) {
        if (args[0] instanceof String) {
            return (String)args[0];
        }
        if (args[0] instanceof Writer) {
            return ClickHouseUtils.getWriterSql((Writer)args[0]);
        }
        return "unknown";
    }
}
