/*
 * Holds static helpers shared by the statement and prepared statement interceptors. One looks up
 * the connection id stored on a connection, and the others forward start and error events to
 * MysqlCollector; each logs and swallows its own exceptions.
 */
package com.rendarel.apm.plugin.mariadb.interceptor;

import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class PreparedStatementInteceptor {

	public static void onStart(String originalSql, Integer connectionId) {
		try {
			// The per-connection start is reported only when an id is known, while the general
			// start is always reported.
			if (connectionId != null) {
				MysqlCollector.onConnectionStart(connectionId, originalSql);
			}
			MysqlCollector.onStart(originalSql, connectionId);
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
	}

	public static void onError(Throwable e, String originalSql) {
		try {
			MysqlCollector.onConnectionException(e, originalSql);
			MysqlCollector.onThrowable(e);
		} catch (Exception ex) {
			LogFactory.getLogger().log(Level.SEVERE, "", ex);
		}
	}

	public static Integer getConnectionId(Statement ps) throws SQLException {
		try {
			Connection conn = ps.getConnection();
			// Returns null when the connection is missing or lacks TransformAccess; an exception
			// is logged and also yields null.
			if (conn != null && conn instanceof TransformAccess) {
				Object attr = ((TransformAccess) conn).getLopsAttribute();
				return (Integer) attr;
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
		return null;
	}

}
