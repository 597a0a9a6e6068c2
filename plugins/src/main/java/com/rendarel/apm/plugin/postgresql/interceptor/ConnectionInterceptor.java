/*
 * After a PgConnection is built, derives a database name from its host, port and catalog and
 * registers it in Helper.CONNECTION_TARGET_MAP to get an integer id. It stores that id on the
 * connection and reports it as created. The statement and close interceptors later read the id
 * back through TransformAccess.
 */
package com.rendarel.apm.plugin.postgresql.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.sql.Helper;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.postgresql.PgUtils;
import com.rendarel.apm.plugin.postgresql.collector.PgsqlCollector;

import org.postgresql.jdbc.PgConnection;

public class ConnectionInterceptor implements Interceptor {

    public ConnectionInterceptor(){
        // Records the driver jar's version each time an instance is built, taken from
        // PgConnection's protection domain.
        PgsqlCollector.setDriverVersion(Util.getJarVersionFromProtectionDomain(PgConnection.class.getProtectionDomain()));
    }

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {

    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {
            // The work happens after the intercepted call, once the connection's query executor
            // and catalog can be read.
            PgConnection connection = (PgConnection) object;
            String pgDbName = Helper.getDbName(PgUtils.getHostPostPair(connection.getQueryExecutor().getHostSpec()), connection.getCatalog());
            Integer id = Helper.CONNECTION_TARGET_MAP.registerResource(pgDbName);
            // A connection that is not TransformAccess is still counted as created, but statements
            // on it find no id.
            if(object instanceof TransformAccess){
                ((TransformAccess) object).setLopsAttribute(id);
            }
            PgsqlCollector.onConnectionCreated(id);
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }
}
