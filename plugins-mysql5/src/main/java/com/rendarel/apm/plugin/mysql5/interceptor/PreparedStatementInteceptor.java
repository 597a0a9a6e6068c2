/*
 * Holds the shared steps used by the prepared statement interceptors. These are opening collector
 * entries at start, recording errors, and finding the id stored on the statement's connection.
 * Entries are opened at two levels: one per connection, only when an id is known, and one per
 * statement, always.
 */
package com.rendarel.apm.plugin.mysql5.interceptor;

import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.mysql.jdbc.MultiHostMySQLConnection;
import com.mysql.jdbc.StatementImpl;

import java.sql.SQLException;

public class PreparedStatementInteceptor {
	
	public static void onStart(String sql, Integer connectionId) {
		try {
			// A null id skips only the connection-level entry; the statement-level one at 540
			// still opens.
			if (connectionId != null) {
				MysqlCollector.onConnectionStart(connectionId, sql);
			}

			MysqlCollector.onStart(sql, connectionId);
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
	}
	
	public static void onError(String sql, Throwable e) {
		try {
			// The failure is recorded against the connection entry first, then as a general
			// throwable.
			MysqlCollector.onConnectionException(e, sql);
			MysqlCollector.onThrowable(e);
		} catch (Exception ex) {
			LogFactory.getLogger().log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * Prepared statements are passed in as StatementImpl. The id comes from the attribute slot
	 * that MysqlConnectionInterceptor filled.
	 */
	public static Integer getConnectionId(StatementImpl target) throws SQLException {
		try {
			Object connection = target.getConnection();
			try {
				// A multi-host connection is unwrapped to its active physical connection, which is
				// the one constructed and tagged with an id.
				Class.forName("com.mysql.jdbc.MultiHostMySQLConnection");
				if (connection instanceof MultiHostMySQLConnection) {
					connection = ((MultiHostMySQLConnection) connection).getActiveMySQLConnection();
				}
			} catch (ClassNotFoundException e) {
				LogFactory.getLogger().log(Level.SEVERE, e.getMessage(), e);
			}

			// A connection without an attribute slot, such as one not loaded through the
			// instrumented class, yields null.
			if (connection != null && connection instanceof TransformAccess) {
				Integer id = (Integer) ((TransformAccess) connection).getLopsAttribute();

				return id;
			}
		} catch (Exception mariaDBex) {
			// Any failure is logged and turned into a null id, so callers go on without a
			// connection-level entry.
			LogFactory.getLogger().log(Level.SEVERE, "", mariaDBex);
			return null;
		}

		return null;
	}

}
