/*
 * Wraps each prepared-statement execute. onStart reads the SQL and connection id, starts the
 * collector and trace records, and, when enabled, tags the leading bound values. onError reports
 * the failure. onFinally reads the update count and result rows, then closes both records. Each
 * hook catches and logs its own exceptions rather than throwing them into the statement call.
 */
package com.rendarel.apm.plugin.mariadb3.interceptor;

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

import org.mariadb.jdbc.client.result.Result;
import org.mariadb.jdbc.client.util.Parameter;
import org.mariadb.jdbc.client.util.Parameters;

public class PreparedStatementExecuteInterceptor implements Interceptor {



  public PreparedStatementExecuteInterceptor() {
    super();
  }


  @Override
  public Object[] onStart(Object thisObject, Object[] args, String className, String methodName) {
    try {
      // Nothing is started when the collector is disabled; onError and onFinally do not check
      // isEnable.
      if (MysqlCollector.INSTANCE.isEnable() && thisObject instanceof AttributeAccess) {
        PreparedStatement preparedStatement = (PreparedStatement) thisObject;
        Object[] fields = ((AttributeAccess) thisObject).getLopsFileds();
        String sql = getSql(fields);
        Integer connectionId = PreparedStatementInteceptor.getConnectionId(preparedStatement);
        PreparedStatementInteceptor.onStart(sql, connectionId);

        MysqlTrace.onStart(className, methodName, sql, null, connectionId);

        setOriginSql(fields);

      }
    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }

    return new Object[0];
  }


  private String getSql(Object[] fields) {
    // Index 1 is sql, second in the listener's field list, so fields must hold at least two
    // entries.
    String sql = (String) fields[1];
    return sql;
  }


  private void setOriginSql(Object[] fields) {
    if (MysqlCollector.CONFIG.isParseOriginSql()) {
      // The loop runs while size <= 20, so at most 21 values are joined: with 30 parameters,
      // values 0 to 20 appear comma-separated.
      int totalSize = 20;
      StringBuilder sb = new StringBuilder();
      int size = 0;
      if (fields[0] != null) {
        if (fields[0] instanceof Parameters) {
          Parameters parameters = (Parameters) fields[0];
          for (int i = 0; i < parameters.size() && size <= totalSize; i++) {
            Parameter param = parameters.get(i);
            if (size == 0) {
              sb.append(getValue(param));
            } else {
              sb.append(",").append(getValue(param));
            }
            size++;
          }
        }
      }
      String parameter = sb.toString();
      // A statement without parameters yields an empty string, so no tag is added.
      if (!StringUtils.isBlank(parameter)) {
        TraceCollector.addTag("parameters", parameter);
      }
    }
  }


  /**
   * A null parameter prints as null, and one exposing no fields prints as unknow. Otherwise its
   * first requested field is printed with String.valueOf.
   */
  private String getValue(Parameter param) {
    if (param == null) {
      return "null";
    }
    String value = "unknow";
    if (param instanceof AttributeAccess) {
      Object[] fileds = ((AttributeAccess) param).getLopsFileds();
      if (fileds != null && fileds.length > 0) {
        Object filed = fileds[0];
        return String.valueOf(filed);
      }
    }
    return value;
  }


  @Override
  public void onError(Object thisObject, Object[] args, Throwable e, String className,
      String methodName) {
    try {
      if (thisObject instanceof AttributeAccess) {
        Object[] fields = ((AttributeAccess) thisObject).getLopsFileds();
        String sql = getSql(fields);
        PreparedStatementInteceptor.onError(e, sql);
        MysqlTrace.onError(e);
      }
    } catch (Exception ex) {
      LogFactory.getLogger().log(Level.SEVERE, "", ex);
    }
  }


  @Override
  public void onFinally(Object thisObject, Object[] args, Object result, String className,
      String methodName) {
    try {
      if (thisObject instanceof AttributeAccess) {
        Object[] fields = ((AttributeAccess) thisObject).getLopsFileds();
        String sql = getSql(fields);
        PreparedStatement preparedStatement = ((PreparedStatement) thisObject);
        // Both counts stay 0 if reading them throws SQLException; the error is logged and zeros
        // are still reported.
        int updatedRowCount = 0;
        int readRowCount = 0;
        ResultSet resultSet = null;
        try {
          // Under JDBC, this is -1 when the current result is a result set or no results remain,
          // and it is passed on as is.
          updatedRowCount = preparedStatement.getUpdateCount();

          resultSet = preparedStatement.getResultSet();
          if (resultSet != null && resultSet instanceof Result) {
            // Read rows come from the Result's dataSize field, not from counting next() calls.
            readRowCount = PreparedStatementInteceptor.getDataSize((Result) resultSet);
          }

        } catch (SQLException e) {
          LogFactory.getLogger().log(Level.SEVERE, "sql result error", e);
        }

        MysqlCollector.onFinally(updatedRowCount, readRowCount);

        // The result set is handed to the trace only when it can hold an attribute; otherwise null
        // is passed.
        if (resultSet != null && resultSet instanceof TransformAccess) {
          MysqlTrace.onFinally(updatedRowCount, readRowCount, (TransformAccess) resultSet);
        } else {
          MysqlTrace.onFinally(updatedRowCount, readRowCount, null);
        }
        MysqlCollector.onConnectionEnd(sql, updatedRowCount, readRowCount);
      }
    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }

  }

}
