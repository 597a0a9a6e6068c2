/*
 * Runs after a GoldenDB ConnectionImpl is built. It derives a database name from the connection's
 * host-port pair and catalog, then registers that name in Helper.CONNECTION_TARGET_MAP to get an
 * Integer id. It stores the id on the connection through TransformAccess and reports the creation
 * to MysqlCollector. The close interceptor and PreparedStatementInteceptor.getConnectionId read
 * that stored id back.
 */
package com.rendarel.apm.plugin.goldenDB.interceptor;

import com.goldendb.jdbc.internal.core.io.ConnectionImpl;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.bootstrap.plugin.sql.Helper;
import com.rendarel.apm.bootstrap.utils.Util;

public class GoldenDBConnectionInterceptor implements Interceptor {

    public GoldenDBConnectionInterceptor() {
        // The driver version is recorded once per interceptor instance, taken from the jar that
        // ConnectionImpl was loaded from.
        MysqlCollector.setDriverVersion(Util.getJarVersionFromProtectionDomain(ConnectionImpl.class
                .getProtectionDomain()));
    }

    @Override
    public void onError(Object mysqlObject, Object[] args, Throwable th, String className,
                        String methodName) {

    }

    @Override
    public void onFinally(Object mysqlObject, Object[] args, Object th, String className,
                          String methodName) {
        try {
            // A failure anywhere here is only logged and leaves the connection without an id.
            // Later interceptors check that id for null and then record nothing for the
            // connection.
            ConnectionImpl mysqlConnection = (ConnectionImpl) mysqlObject;
            //1. 获取 ip port database;
            String mysqldbName = Helper.getDbName(mysqlConnection.getHostPortPair(), mysqlConnection.getCatalog());
            Integer connectionId = Helper.CONNECTION_TARGET_MAP.registerResource(mysqldbName);
            if (mysqlObject instanceof TransformAccess) {
                ((TransformAccess) mysqlObject).setLopsAttribute(connectionId);
            }
            MysqlCollector.onConnectionCreated(connectionId);
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }

    @Override
    public Object[] onStart(Object mysqlObject, Object[] args, String className, String methodName) {
        return new Object[0];
    }

}
