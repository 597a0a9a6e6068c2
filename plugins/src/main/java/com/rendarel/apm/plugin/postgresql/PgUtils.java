/*
 * Helpers shared by the statement interceptors: they read the connection id that
 * ConnectionInterceptor stored on an instrumented connection and forward statement start and error
 * events to PgsqlCollector. An Exception from the collector is logged instead of being thrown to
 * the caller.
 */
package com.rendarel.apm.plugin.postgresql;

import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.sql.collector.ConnectionStats;
import com.rendarel.apm.plugin.postgresql.collector.PgsqlCollector;

import java.sql.Connection;
import java.sql.SQLException;

import org.postgresql.jdbc.PgStatement;
import org.postgresql.util.HostSpec;

public final class PgUtils {

    /**
     * Builds the host:port key. For example, host db1 and port 5432 give db1:5432.
     */
    public static String getHostPostPair(HostSpec hostSpec){
        return hostSpec.getHost()+":"+hostSpec.getPort();
    }

    /**
     * Returns null when the statement's connection is not a TransformAccess, and onStatementStart
     * then records nothing.
     */
    public static Integer getConnectionId(PgStatement statement) throws SQLException {
        Connection connection = statement.getConnection();
        if(connection instanceof TransformAccess){
            return (Integer)((TransformAccess)connection).getLopsAttribute();
        }
        return null;
    }

    public static void onStatementStart(String sql,Integer connectionId){
        try {
            if(connectionId!=null){
                ConnectionStats connectionStats = PgsqlCollector.onConnectionStart(connectionId,sql);
                // Statement stats start only after the connection aggregator has accepted the id
                // and returned non-null ConnectionStats.
                if(connectionStats!=null){
                    PgsqlCollector.onStart(sql, connectionId);
                }
            }
        } catch (Exception statementOnStartException) {
            LogFactory.getLogger().log(Level.SEVERE,"",statementOnStartException);
        }
    }

    public static void onStatementError(String sql,Throwable e){
        try {
            // The error is recorded against the connection and the exception stats first, then
            // passed to the statement stats aggregator.
            PgsqlCollector.onConnectionException(e,sql);
            PgsqlCollector.onThrowable(e);
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE,"",ex);
        }
    }
}
