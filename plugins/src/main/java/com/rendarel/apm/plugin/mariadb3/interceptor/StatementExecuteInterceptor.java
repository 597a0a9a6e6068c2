/*
 * Hooks around a MariaDB Statement execute call that report SQL timing and row counts to the MySQL
 * collector and trace. onStart takes the SQL from the first argument along with the statement's
 * connection id, onError forwards the thrown error, and onFinally reads the update count and
 * result size back from the statement. Each hook does nothing while the collector is disabled, and
 * logs any exception instead of rethrowing it.
 */
package com.rendarel.apm.plugin.mariadb3.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlTrace;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.mariadb.jdbc.Statement;
import org.mariadb.jdbc.client.result.Result;

public class StatementExecuteInterceptor implements Interceptor {

  @Override
  public Object[] onStart(Object object, Object[] args, String className, String methodName) {
    try {
      if (MysqlCollector.INSTANCE.isEnable()) {
        Statement statement = (Statement) object;
        String originsql = (String) args[0];
        Integer id = PreparedStatementInteceptor.getConnectionId(statement);
        PreparedStatementInteceptor.onStart(originsql, id);
        MysqlTrace.onStart(className, methodName, originsql, originsql, id);
      }

    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }
    // An empty array is returned whether or not the collector is enabled.
    return new Object[0];
  }

  @Override
  public void onError(Object object, Object[] args, Throwable e, String className,
      String methodName) {
    try {
      if (MysqlCollector.INSTANCE.isEnable()) {
        String sql = (String) args[0];
        PreparedStatementInteceptor.onError(e, sql);
        MysqlTrace.onError(e);

      }
    } catch (Exception e1) {
      LogFactory.getLogger().log(Level.SEVERE, "", e1);
    }
  }

  @Override
  public void onFinally(Object object, Object[] args, Object result, String className,
      String methodName) {
    try {
      if (MysqlCollector.INSTANCE.isEnable()) {
        Statement statement = (Statement) object;
        String sql = (String) args[0];

        // Both counts start at zero, so if getUpdateCount throws, the collector and trace still
        // receive zeros and a null result set.
        int updateCount = 0;
        int readCount = 0;

        ResultSet resultSet = null;
        try {
          updateCount = statement.getUpdateCount();
          resultSet = statement.getResultSet();
          // Rows are counted only when the result set is the driver's own Result type; any other
          // ResultSet reports zero rows read.
          if (resultSet != null && resultSet instanceof Result) {
            readCount = PreparedStatementInteceptor.getDataSize((Result) resultSet);
          }
        } catch (SQLException e) {
          // This SQLException is caught here rather than by the outer catch, so the reporting
          // calls below still run.
          LogFactory.getLogger().log(Level.SEVERE, "sql result error", e);
        }

        MysqlCollector.onFinally(updateCount, readCount);
        // The trace receives the result set only when it implements TransformAccess; otherwise it
        // gets null.
        if (resultSet != null && resultSet instanceof TransformAccess) {
          MysqlTrace.onFinally(updateCount, readCount, (TransformAccess) resultSet);
        } else {
          MysqlTrace.onFinally(updateCount, readCount, null);
        }
        MysqlCollector.onConnectionEnd(sql, updateCount, readCount);
      }
    } catch (Exception e1) {
      LogFactory.getLogger().log(Level.SEVERE, "", e1);
    }
  }


}
