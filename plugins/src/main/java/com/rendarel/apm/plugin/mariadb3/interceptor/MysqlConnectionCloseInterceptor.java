/*
 * Before a MariaDB connection's close runs, reports the connection as destroyed to MysqlCollector.
 * It uses the target id that MysqlConnectionInterceptor stored as the object's attribute.
 */
package com.rendarel.apm.plugin.mariadb3.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;

import org.mariadb.jdbc.Connection;

public class MysqlConnectionCloseInterceptor implements Interceptor {

  @Override
  public Object[] onStart(Object thisObject, Object[] args, String className, String methodName) {
    try {
      if (thisObject instanceof TransformAccess) {
        Connection conn = (Connection) thisObject;
        // Only an open connection is reported, so calling close again on a closed connection does
        // not count a second destruction.
        if(!conn.isClosed()){
          Integer connectionId = (Integer) ((TransformAccess) thisObject).getLopsAttribute();
          // Null if no id was ever stored on this connection; then nothing is reported.
          if (connectionId != null) {
            MysqlCollector.onConnectionDestoyed(connectionId);
          }
        }
      }
    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }
    return new Object[0];
  }

  @Override
  public void onError(Object thisObject, Object[] args, Throwable e, String className,
      String methodName) {

  }

  @Override
  public void onFinally(Object thisObject, Object[] args, Object result, String className,
      String methodName) {

  }

}
