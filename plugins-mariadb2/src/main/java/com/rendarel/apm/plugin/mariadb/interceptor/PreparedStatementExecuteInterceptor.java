/*
 * Traces each execute call on a MariaDB prepared statement. onStart reads the SQL text and
 * connection id, then opens the collector and trace records through PreparedStatementInteceptor
 * and MysqlTrace. When the config enables it, onStart also tags the trace with the bound
 * parameters. onError forwards the failure, and onFinally reads the update count and, for a
 * SelectResultSet, its row count before closing both records. Exceptions inside each hook are
 * logged and swallowed.
 */
package com.rendarel.apm.plugin.mariadb.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlTrace;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.mariadb.jdbc.internal.com.read.resultset.SelectResultSet;
import org.mariadb.jdbc.internal.com.send.parameters.ParameterHolder;

/**
 * PreparedStatement切面
 */
public class PreparedStatementExecuteInterceptor implements Interceptor {

	public PreparedStatementExecuteInterceptor() {
	}

	@Override
	public Object[] onStart(Object thisObject, Object[] args, String className, String methodName) {
		try {
			if (MysqlCollector.INSTANCE.isEnable()) {
				// The field array exists only on instances implementing AttributeAccess; other
				// statements are not traced.
				if (thisObject instanceof AttributeAccess) {
					PreparedStatement ps = (PreparedStatement) thisObject;
					Object[] fields = ((AttributeAccess) thisObject).getLopsFileds();
					String originalSql = getSql(fields);
					Integer connectionId = PreparedStatementInteceptor.getConnectionId(ps);
					PreparedStatementInteceptor.onStart(originalSql, connectionId);
					MysqlTrace.onStart(className, methodName, originalSql, null, connectionId);
					setOriginSql(fields);
				}
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}

		return new Object[0];
	}

	/**
	 * Uses the sqlQuery field at index 0 and falls back to the sql field at index 3 when it is
	 * null; if both are null, null is returned.
	 */
	private String getSql(Object[] fields) {
		String sql = (String) fields[0];
		if (null == sql) {
			sql = (String) fields[3];
		}
		return sql;
	}

	private void setOriginSql(Object[] fields) {
		if (MysqlCollector.CONFIG.isParseOriginSql()) {
			// Parameter holders are joined with commas, taken from the array field if present,
			// otherwise from the map field's values. The check i++ > num runs before each append,
			// so at most 21 holders are written: with 25 holders, the 22nd sees i equal to 21 and
			// the loop stops.
			int num = 20;
			StringBuilder sbuider = new StringBuilder();
			int i = 0;
			if (fields[1] != null && fields[1] instanceof ParameterHolder[]) {
				for (ParameterHolder pholder : (ParameterHolder[]) fields[1]) {
					if (i++ > num) {
						break;
					}

					if (i == 1) {
						sbuider.append(pholder.toString());
					} else {
						sbuider.append(",").append(pholder.toString());
					}
				}
			} else if (fields[2] != null && fields[2] instanceof Map) {
				for (ParameterHolder pholder : ((Map<String, ParameterHolder>) fields[2]).values()) {
					if (i++ > num) {
						break;
					}

					if (i == 1) {
						sbuider.append(pholder.toString());
					} else {
						sbuider.append(",").append(pholder.toString());
					}
				}
			}
			String parameters = sbuider.toString();
			// No tag is added when there are no holders or their combined text is blank.
			if (!StringUtils.isBlank(parameters)) {
				TraceCollector.addTag("parameters", parameters);
			}
		}
	}

	@Override
	public void onError(Object thisObject, Object[] args, Throwable throwable, String className, String methodName) {
		try {
			if (thisObject instanceof AttributeAccess) {
				Object[] fields = ((AttributeAccess) thisObject).getLopsFileds();
				String originalSql = getSql(fields);
				PreparedStatementInteceptor.onError(throwable, originalSql);
				MysqlTrace.onError(throwable);
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}

	}

	@Override
	public void onFinally(Object thisObject, Object[] args, Object result, String className, String methodName) {
		try {
			if (thisObject instanceof AttributeAccess) {
				Object[] fields = ((AttributeAccess) thisObject).getLopsFileds();
				String originalSql = getSql(fields);
				PreparedStatement ps = (PreparedStatement) thisObject;
				// Both counts stay 0 if getUpdateCount throws; updatecount keeps its value if only
				// getResultSet or getDataSize fails.
				int updatecount = 0;
				int select = 0;
				ResultSet rs = null;
				try {
					updatecount = ps.getUpdateCount();
					rs = ps.getResultSet();
					if (rs != null && rs instanceof SelectResultSet) {
						SelectResultSet setImpl = (SelectResultSet) rs;
						select = setImpl.getDataSize();
					}
				} catch (SQLException e) {
					LogFactory.getLogger().log(Level.SEVERE, "sql result error", e);
				}
				MysqlCollector.onFinally(updatecount, select);

				// The result set is passed only when it implements TransformAccess; otherwise null
				// is given.
				if (rs != null && rs instanceof TransformAccess) {
					MysqlTrace.onFinally(updatecount, select, (TransformAccess) rs);
				} else {
					MysqlTrace.onFinally(updatecount, select, null);
				}

				MysqlCollector.onConnectionEnd(originalSql, updatecount, select);
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}

	}

}
