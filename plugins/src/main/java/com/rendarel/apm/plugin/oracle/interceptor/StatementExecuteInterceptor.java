/*
 * Wraps a plain statement's execute call, where the SQL is the first argument. onStart starts
 * connection statistics and a trace span, tagging SqlParserUtil's parse of the text as sql and the
 * raw text as originSql. onError reports the throwable, and onFinally classifies the SQL, credits
 * the row count and closes the span. All three return quietly while the collector is disabled, and
 * they log failures rather than throw them.
 */
package com.rendarel.apm.plugin.oracle.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.SqlParserUtil;
import com.rendarel.apm.plugin.oracle.OracleTrace;
import com.rendarel.apm.plugin.oracle.OracleUtils;
import com.rendarel.apm.plugin.oracle.collector.OracleCollector;

import oracle.jdbc.OracleStatement;

/**
 * 拦截Statement的执行方法.<br>
 *
 */
public class StatementExecuteInterceptor implements Interceptor {

	@Override
	public Object[] onStart(Object object, Object[] args, String agentClassName, String agentMethodName) {

		try {
			if (OracleCollector.INSTANCE.isEnable()) {
				// Assumes args[0] is the SQL String. Any other first argument throws
				// ClassCastException, which the catch logs.
				String originSql = (String) args[0];
				Integer id = OracleUtils.getConnectionId((OracleStatement) object);

				// A null connection id skips statistics inside OracleUtils, but the span still
				// opens, without a DBName tag.
				OracleUtils.onStatementStart(originSql, id);
				OracleTrace.onStart(agentClassName, agentMethodName,SqlParserUtil.parse(originSql), originSql, id);
			}
		} catch (Exception stmtExecuteException) {
			LogFactory.getLogger().log(Level.SEVERE, "StatementExecuteInterceptor onStart error", stmtExecuteException);
		}

		return null;
	}

	@Override
	public void onError(Object object, Object[] args, Throwable throwable, String agentClassName, String agentMethodName) {
		try {
			if (OracleCollector.INSTANCE.isEnable()) {
				String sql = (String) args[0];
				OracleUtils.onStatementError(sql, throwable);
				OracleTrace.onError(throwable);
			}
		} catch (Exception stmtExecuteException) {
			LogFactory.getLogger().log(Level.SEVERE, "", stmtExecuteException);
		}
	}

	@Override
	public void onFinally(Object object, Object[] args, Object result, String agentClassName, String agentMethodName) {

		try {
			if (OracleCollector.INSTANCE.isEnable()) {
				OracleStatement oracleStatement = (OracleStatement)object;
				String sql = (String) args[0];
				OracleUtils.SqlKind sqlKind = OracleUtils.getSqlKind(sql);
				int updatedRowCount = 0;
				int readRowCount = 0;
				// Example: an INSERT that affects 4 rows yields updatedRowCount 4 and readRowCount
				// 0, while a SQL string of only six characters counts as OTHERS and yields 0 for
				// both.
				int validRows = OracleUtils.getRowCount(oracleStatement);
				if (sqlKind.equals(OracleUtils.SqlKind.READ)) {
					readRowCount = validRows;
				} else if (sqlKind.equals(OracleUtils.SqlKind.UPSERT)) {
					updatedRowCount = validRows;
				}
				OracleUtils.onStatementFinally(sql, updatedRowCount, readRowCount);
				OracleTrace.onFinally(updatedRowCount, readRowCount);
			}
		} catch (Exception stmtExecuteException) {
			LogFactory.getLogger().log(Level.SEVERE, "", stmtExecuteException);
		}

	}
}
