/*
 * Holds the start and error steps shared by the prepared-statement interceptors, plus the lookup
 * of the target id stored on a connection.
 */
package com.rendarel.apm.plugin.mysql8.interceptor;

import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.bootstrap.plugin.sql.collector.ConnectionStats;
import com.mysql.cj.jdbc.StatementImpl;
import com.mysql.cj.jdbc.ha.MultiHostMySQLConnection;

import java.sql.SQLException;

public class PreparedStatementInteceptor {
    public PreparedStatementInteceptor(){}

    /**
     * Does nothing without an id; otherwise MysqlCollector.onStart runs only when
     * onConnectionStart returns a ConnectionStats.
     */
    public static void onStart(String sql, Integer connectionId) {
        try {
            if (connectionId != null) {
                ConnectionStats oldSpanEvent =
                    MysqlCollector.onConnectionStart(connectionId,
                        sql);
                if (oldSpanEvent != null) {
                    MysqlCollector.onStart(sql, connectionId);
                }
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }


    /**
     * Both collector calls share one try, so if the first throws, the second is skipped and the
     * error is only logged.
     */
    public static void onError(String sql, Throwable th) {
        try {
            MysqlCollector.onConnectionException(th, sql);
            MysqlCollector.onThrowable(th);
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }

    /**
     * A multi-host connection is replaced by its active connection before the lookup, and the id
     * is read from that object. The result is null when the connection carries no TransformAccess
     * or no stored id.
     */
    public static Integer getConnectionId(StatementImpl preparedStatement) throws SQLException {
        Object connection = preparedStatement.getConnection();
        if (connection instanceof MultiHostMySQLConnection){
            connection = ((MultiHostMySQLConnection)connection).getActiveMySQLConnection();
        }
        if (connection != null && connection instanceof TransformAccess) {
            Integer connectionId =
                   (Integer) ((TransformAccess) connection).getLopsAttribute();
            return connectionId;
        }
        return null;
    }
}
