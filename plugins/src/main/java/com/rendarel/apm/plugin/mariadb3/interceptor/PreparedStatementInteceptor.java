/*
 * Static helpers shared by the statement interceptors: start and error reporting to
 * MysqlCollector, connection-id lookup, and result row counts. Apart from getDataSize, each helper
 * catches and logs its own exceptions.
 */
package com.rendarel.apm.plugin.mariadb3.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.mariadb.jdbc.client.result.Result;

public class PreparedStatementInteceptor {

  public static void onStart(String sql, Integer connectionId) {
    try {

      // Without a connection id, only the statement start is recorded, not the per-connection
      // start.
      if (connectionId != null) {
        MysqlCollector.onConnectionStart(connectionId, sql);
      }
      MysqlCollector.onStart(sql, connectionId);

    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }

  }

  public static void onError(Throwable e, String sql) {
    try {

      MysqlCollector.onConnectionException(e, sql);
      MysqlCollector.onThrowable(e);

    } catch (Exception ex) {
      LogFactory.getLogger().log(Level.SEVERE, "", ex);
    }
  }

  /**
   * Returns the id MysqlConnectionInterceptor stored on the connection. It returns null when there
   * is no connection, the connection holds no attribute, or the lookup throws. Though it declares
   * SQLException, failures are logged and become null.
   */
  public static Integer getConnectionId(Statement statement) throws SQLException {
    try {
      Connection connection = statement.getConnection();
      if (connection == null) {
        return null;
      }
      if (connection instanceof TransformAccess) {
        Integer result = (Integer) ((TransformAccess) connection).getLopsAttribute();
        return result;
      }
    } catch (Exception ex) {
      LogFactory.getLogger().log(Level.SEVERE, "", ex);
    }
    return null;
  }


  /**
   * Returns the first requested field, dataSize, when it is an Integer, and 0 in every other case.
   */
  public static int getDataSize(Result result) {
    if (result instanceof AttributeAccess) {
      Object[] fileds = ((AttributeAccess) result).getLopsFileds();
      if (fileds != null && fileds.length > 0) {
        Object filed = fileds[0];
        if (filed != null && filed instanceof Integer) {
          return (Integer) filed;
        }
      }
    }
    return 0;
  }


}
