/*
 * Shared helpers for the statement interceptors. They read the connection id stored on a
 * statement's connection, classify SQL by its first six characters and read the row count from the
 * statement. They also forward start, error and finally events to OracleCollector, logging any
 * exception instead of throwing it into the application's call.
 */
package com.rendarel.apm.plugin.oracle;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.sql.collector.ConnectionStats;
import com.rendarel.apm.plugin.oracle.collector.OracleCollector;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.OracleStatement;

public class OracleUtils {


	/**
	 * Returns null when the connection does not implement TransformAccess, and callers then skip
	 * connection statistics.
	 */
	public static Integer getConnectionId(OracleStatement statement) throws SQLException {
		Connection connection = statement.getConnection();
		if (connection instanceof TransformAccess) {
			return (Integer) ((TransformAccess) connection).getLopsAttribute();
		}
		return null;
	}


	public static void onStatementStart(String sql, Integer connectionId) {
		try {
			// Statement stats start only when the connection aggregator returns stats for this id.
			// A null id records nothing, and so does a negative id, for which OracleCollector
			// returns null.
			if (connectionId != null) {
				ConnectionStats connectionStats = OracleCollector.onConnectionStart(connectionId, sql);
				if (connectionStats != null) {
					OracleCollector.onStart(sql, connectionId);
				}
			}

		} catch (Exception statementOnStartException) {
			LogFactory.getLogger().log(Level.SEVERE, "", statementOnStartException);
		}
	}

	public static void onStatementError(String sql, Throwable e) {

		try {
			OracleCollector.onConnectionException(e, sql);
			OracleCollector.onThrowable(e);

		} catch (Exception ex) {
			LogFactory.getLogger().log(Level.SEVERE, "", ex);
		}

	}

	public static void onStatementFinally(String sql, int updatedRowCount, int readRowCount) {
		try {
			OracleCollector.onConnectionEnd(sql, updatedRowCount, readRowCount);
			OracleCollector.onFinally(updatedRowCount, readRowCount);

		} catch (Exception ex) {
			LogFactory.getLogger().log(Level.SEVERE, "", ex);
		}

	}

	public static SqlKind getSqlKind(String sql) {
		String trimmedSql = sql.trim();
		// The check needs more than six characters after trimming, so a bare six-character string
		// such as select yields OTHERS. Statements starting with delete or any other verb also
		// yield OTHERS.
		if (trimmedSql.length() > 6) {
			String judgePart = trimmedSql.substring(0, 6);
			if ("select".equalsIgnoreCase(judgePart)) {
				return SqlKind.READ;
			} else if ("insert".equalsIgnoreCase(judgePart) || "update".equalsIgnoreCase(judgePart)) {
				return SqlKind.UPSERT;
			}
		}

		return SqlKind.OTHERS;
	}


	public static int getRowCount(OracleStatement statement) {
		if (statement instanceof AttributeAccess) {
			// Index 2 of the statement's exposed fields is read as a Number that holds the row
			// count.
			Number validRows = (Number) ((AttributeAccess) statement).getLopsFileds()[2];
			return validRows.intValue();
		}
		return 0;
	}



	public enum SqlKind {
		READ, UPSERT, OTHERS;
	}

}
