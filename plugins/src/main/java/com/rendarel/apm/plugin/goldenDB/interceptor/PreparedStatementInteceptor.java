/*
 * Shared helpers for the prepared-statement interceptors. getConnectionId finds the id stored on
 * the statement's connection. onStart opens statistics only when that id is known and
 * MysqlCollector returns connection stats for it. onError reports a failure to MysqlCollector
 * twice: once together with the SQL and once on its own. onStart and onError log exceptions rather
 * than throw them.
 */
package com.rendarel.apm.plugin.goldenDB.interceptor;

import com.goldendb.jdbc.StatementImpl;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.bootstrap.plugin.sql.collector.ConnectionStats;

import java.sql.Connection;
import java.sql.SQLException;

public class PreparedStatementInteceptor {


    public static void onStart(String sql, Integer connectionId) {
        try {
            // With a null id nothing is recorded, for example when GoldenDBConnectionInterceptor
            // never stored an id on the connection.
            if (connectionId != null) {
                ConnectionStats connectionStats = MysqlCollector.onConnectionStart(connectionId, sql);
                if (connectionStats != null) {
                    MysqlCollector.onStart(sql, connectionId);
                }
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }


    public static void onError(String sql, Throwable th) {
        try {
            MysqlCollector.onConnectionException(th, sql);
            MysqlCollector.onThrowable(th);
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }

    public static Integer getConnectionId(StatementImpl preparedStatement) throws SQLException {
        Connection connection = preparedStatement.getConnection();
        // A load-balanced multi-host connection is replaced by its active connection, so the id is
        // read from the connection in use rather than from the wrapper.
        if (connection instanceof com.goldendb.jdbc.internal.core.loadbalance.MultiHostMySQLConnection) {
            connection = ((com.goldendb.jdbc.internal.core.loadbalance.MultiHostMySQLConnection) connection)
                    .getActiveMySQLConnection();
        }
        Integer connectionId = null;
        // Returns null when the connection is null or is not a TransformAccess. A SQLException
        // from getConnection goes to the caller.
        if (connection != null && connection instanceof TransformAccess) {
            connectionId = (Integer) ((TransformAccess) connection).getLopsAttribute();
        }
        return connectionId;
    }

}
