/*
 * Registers each new MySQL ConnectionImpl with the collector once its constructor has finished. A
 * database name built from host, port and catalog becomes an Integer target id. That id is stored
 * on the connection through TransformAccess for the later statement and close interceptors, and is
 * reported as a created connection.
 */
package com.rendarel.apm.plugin.mysql8.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.bootstrap.plugin.sql.Helper;
import com.rendarel.apm.bootstrap.utils.Util;
import com.mysql.cj.jdbc.ConnectionImpl;

public class MysqlConnectionInterceptor implements Interceptor{

    /**
     * Records the driver version, read from the jar that loaded ConnectionImpl, each time this
     * interceptor is instantiated.
     */
    public MysqlConnectionInterceptor() {
        MysqlCollector.setDriverVersion(Util.getJarVersionFromProtectionDomain(ConnectionImpl.class
                .getProtectionDomain()));
    }

    public void onError(Object mysqlObject, Object[] parameters, Throwable object, String className,
                        String methodName) {

    }

    public void onFinally(Object mysqlObject, Object[] parameters, Object result, String className, String methodName) {
        try {
            ConnectionImpl connection = (ConnectionImpl) mysqlObject;
            String dbName = Helper.getDbName(connection.getHostPortPair(), connection.getCatalog());
            Integer targetId = Helper.CONNECTION_TARGET_MAP.registerResource(dbName);
            // The id is stored before onConnectionCreated. If any step above throws, nothing is
            // stored, so getConnectionId and the close interceptor see null and skip this
            // connection.
            if(mysqlObject instanceof TransformAccess){
                ((TransformAccess)mysqlObject).setLopsAttribute(targetId);
            }
            MysqlCollector.onConnectionCreated(targetId);
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }

    /**
     * @see com.rendarel.apm.bootstrap.Interceptor#onStart(Object, Object[], String, String)
     */
    public Object[] onStart(Object mysqlObject, Object[] parameters, String className, String methodName) {
        return new Object[] {};
    }


}
