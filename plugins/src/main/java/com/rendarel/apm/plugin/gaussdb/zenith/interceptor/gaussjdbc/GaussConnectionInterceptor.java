/*
 * After a gaussdb driver connection method returns, builds a database name from the connection's
 * host:port and catalog. It then registers that name in Helper.CONNECTION_TARGET_MAP to get an
 * Integer id, stores the id on the connection and resets that id's metrics in GaussDbCollector.
 * The statement and close interceptors read the same id back, so a connection is tracked only
 * after this step. The constructor records the driver version each time an instance is made.
 */
package com.rendarel.apm.plugin.gaussdb.zenith.interceptor.gaussjdbc;

import com.huawei.gaussdb.jdbc.jdbc.PgConnection;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.sql.Helper;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.gaussdb.zenith.GaussUtils;
import com.rendarel.apm.plugin.gaussdb.zenith.collector.GaussDbCollector;

public class GaussConnectionInterceptor implements Interceptor {


    public GaussConnectionInterceptor() {
        // The version comes from the jar that loaded PgConnection, so it reflects the gaussdb
        // driver actually on the class path.
        GaussDbCollector.setDriverVersion(Util.getJarVersionFromProtectionDomain(PgConnection.class.getProtectionDomain()));
    }

    @Override
    public Object[] onStart(Object object, Object[] objects, String className, String methodName) {
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] objects, Throwable throwable, String className, String methodName) {

    }

    @Override
    public void onFinally(Object object, Object[] objects, Object result, String className, String methodName) {
        try {
            PgConnection connection = (PgConnection) object;
            // The catalog combined with the host:port string forms the name under which the
            // connection is registered.
            String pgDbName = Helper.getDbName(GaussUtils.getHostPostPair(connection.getQueryExecutor().getHostSpec()), connection.getCatalog());

            Integer id = Helper.CONNECTION_TARGET_MAP.registerResource(pgDbName);
            // Only instrumented connections can hold the id; for others it is still registered but
            // never stored, so their statements later get a null id and are not collected.
            if (object instanceof TransformAccess) {
                ((TransformAccess) object).setLopsAttribute(id);
            }

            //reset connection metrics
            GaussDbCollector.onConnectionCreated(id);
        } catch (Exception ex) {
            // A failure here leaves the connection without an id, which later causes statement
            // metrics to be skipped for it.
            LogFactory.getLogger().log(Level.INFO, "", ex);
        }
    }
}
