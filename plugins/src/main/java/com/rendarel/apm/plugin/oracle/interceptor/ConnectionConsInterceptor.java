/*
 * Runs when an Oracle connection is constructed. It records the driver version once per
 * interceptor instance. It then gives each new connection an id registered against its database
 * name, stores that id on the connection and counts the connection as created. Other interceptors
 * read the stored id back through TransformAccess.
 */
package com.rendarel.apm.plugin.oracle.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.sql.Helper;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.oracle.collector.OracleCollector;

import oracle.jdbc.OracleConnection;

public class ConnectionConsInterceptor implements Interceptor {

  public ConnectionConsInterceptor() {
    try {
      // The version comes from the jar that holds OracleConnection. On failure it is set to
      // Unknown, so the version aggregator still has a value.
      OracleCollector.setDriverVersion(Util
          .getJarVersionFromProtectionDomain(OracleConnection.class.getProtectionDomain()));
    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "Unknown Oracle version", e);
      OracleCollector.setDriverVersion("Unknown");
    }
  }

  @Override
  public Object[] onStart(Object object, Object[] args, String agentClassName, String agentMethodName) {
    return new Object[0];
  }

  @Override
  public void onError(Object object, Object[] args, Throwable throwable, String agentClassName, String agentMethodName) {

  }

  @Override
  public void onFinally(Object object, Object[] args, Object result, String agentClassName, String agentMethodName) {
    try {
      String dbName = "unknown";
      if (object instanceof AttributeAccess) {
        dbName = (String) ((AttributeAccess) object).getLopsFileds()[0];
      }
      // A connection without AttributeAccess is registered under the name unknown.
      Integer id = Helper.CONNECTION_TARGET_MAP.registerResource(dbName);
      if (object instanceof TransformAccess) {
        ((TransformAccess) object).setLopsAttribute(id);
      }
      OracleCollector.onConnectionCreated(id);

    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }
  }
}
