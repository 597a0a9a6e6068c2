/*
 * Wraps a prepared statement's execute call. onStart reads the SQL from the statement's OracleSql
 * field, prefers the text held by the auto-key field when present, and starts both connection
 * statistics and a trace span. onError and onFinally read the SQL from OracleSql again, report the
 * failure or the row counts, and close the span. Every step is skipped while the collector is
 * disabled, and exceptions are logged so the driver call goes on unaffected.
 */
package com.rendarel.apm.plugin.oracle.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.oracle.OracleTrace;
import com.rendarel.apm.plugin.oracle.OracleUtils;
import com.rendarel.apm.plugin.oracle.collector.OracleCollector;

import oracle.jdbc.OracleStatement;
import oracle.jdbc.driver.OracleSql;

public class PreparedStatementExecuteInterceptor implements Interceptor {

  @Override
  public Object[] onStart(Object object, Object[] args, String agentClassName, String agentMethodName) {
    try {
      if (OracleCollector.INSTANCE.isEnable()) {
        Object[] preparedStatementFields = ((AttributeAccess) object).getLopsFileds();
        OracleSql oracleSql = (OracleSql) preparedStatementFields[0];
        Object autoKeyInfo = preparedStatementFields[1];
        String sql = (String) ((AttributeAccess) oracleSql).getLopsFileds()[0];
        String originSql = sql;
        // When autoKeyInfo is non-null, its field 0 replaces originSql, which feeds the statistics
        // and the originSql tag. The sql from OracleSql stays as the parsed sql tag.
        if (autoKeyInfo != null) {
          originSql = (String) ((AttributeAccess) autoKeyInfo).getLopsFileds()[0];
        }
        Integer id = OracleUtils.getConnectionId((OracleStatement) object);

        OracleUtils.onStatementStart(originSql, id);
        OracleTrace.onStart(agentClassName, agentMethodName, sql, originSql, id);
      }
    } catch (Exception stmtExecuteException) {
      LogFactory.getLogger().log(Level.SEVERE, "StatementExecuteInterceptor onStart error", stmtExecuteException);
    }

    // No per-call state is handed to onError or onFinally, so they derive everything from the
    // statement again.
    return null;
  }

  @Override
  public void onError(Object object, Object[] args, Throwable throwable, String agentClassName, String agentMethodName) {
    try {
      if (OracleCollector.INSTANCE.isEnable()) {
        OracleSql oracleSql = (OracleSql)((AttributeAccess) object).getLopsFileds()[0];
        Object[] preparedStatementFields = ((AttributeAccess) oracleSql).getLopsFileds();
        // Error statistics use the OracleSql text, not the auto-key text chosen in onStart.
        String sql = (String) preparedStatementFields[0];
        OracleUtils.onStatementError(sql,throwable);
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
        OracleStatement oracleStatement= (OracleStatement)object;
        OracleSql oracleSql = (OracleSql)((AttributeAccess) object).getLopsFileds()[0];
        Object[] preparedStatementFields = ((AttributeAccess) oracleSql).getLopsFileds();
        String sql = (String) preparedStatementFields[0];
        OracleUtils.SqlKind sqlKind = OracleUtils.getSqlKind(sql);
        int updatedRowCount = 0;
        int readRowCount = 0;
        // The same row count is credited to reads or to updates by SQL kind. A SELECT returning 5
        // rows gives readRowCount 5, an UPDATE of 3 rows gives updatedRowCount 3, and OTHERS
        // leaves both at 0.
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
