/*
 * After a MariaDB connection is constructed, works out which database it targets and registers
 * that target to get an integer id. The id is kept on the connection object, and the new
 * connection is reported to MysqlCollector. The close and statement interceptors later read that
 * id from the connection's attribute, which ties their metrics to the same target.
 */
package com.rendarel.apm.plugin.mariadb3.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.bootstrap.plugin.sql.Helper;
import com.rendarel.apm.bootstrap.utils.Util;

import org.mariadb.jdbc.Configuration;
import org.mariadb.jdbc.Connection;
import org.mariadb.jdbc.HostAddress;

public class MysqlConnectionInterceptor implements Interceptor {

  /**
   * Each instance records the driver version, taken from the jar that holds the Connection class.
   */
  public MysqlConnectionInterceptor() {
    super();
    MysqlCollector.setDriverVersion(Util
        .getJarVersionFromProtectionDomain(Connection.class.getProtectionDomain()));
  }



  @Override
  public Object[] onStart(Object thisObject, Object[] args, String className, String methodName) {
    return new Object[0];
  }

  @Override
  public void onError(Object thisObject, Object[] args, Throwable e, String className,
      String methodName) {

  }

  @Override
  public void onFinally(Object thisObject, Object[] args, Object result, String className,
      String methodName) {
    try {
      Connection connection = (Connection) thisObject;
      // Kept as the target when the conf field is missing, is not a Configuration, or lists no
      // addresses.
      String target = "unknow";
      if (connection instanceof AttributeAccess) {
        Object[] fileds = ((AttributeAccess) connection).getLopsFileds();
        if (fileds != null && fileds.length > 0) {

          Object confObj = fileds[0];
          if (confObj instanceof Configuration) {
            Configuration conf = (Configuration) confObj;
            // Only the first configured address names the target; with several hosts, the rest
            // play no part.
            HostAddress hostAddress=conf.addresses().isEmpty()?null:conf.addresses().get(0);
            if (hostAddress != null) {
              target =
                  Helper.getDbName(hostAddress.host, hostAddress.port, conf.database());
            }
          }
        }

      }
      // The same target string is registered each time, so connections to one host, port and
      // database are expected to map to one id.
      Integer id = Helper.CONNECTION_TARGET_MAP.registerResource(target);
      if (thisObject instanceof TransformAccess) {
        ((TransformAccess) thisObject).setLopsAttribute(id);
      }
      MysqlCollector.onConnectionCreated(id);

    } catch (Exception e) {
      LogFactory.getLogger().log(Level.SEVERE, "", e);
    }

  }


}
