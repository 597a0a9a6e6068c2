/*
 * Registers each newly opened driver connection under a target-database id and reports it as
 * created. The constructor records the driver jar version when the interceptor is built. onError
 * flags the thread and forwards the throwable. When no error was flagged, onFinally builds a
 * host:port address from the connect arguments and pairs it with the catalog to get a database
 * name. It then registers that name for an id and stores the id on the connection object, where
 * the close interceptor reads it back through getLopsAttribute.
 */
package com.rendarel.apm.plugin.gaussdb.zenith.interceptor;

import com.huawei.gauss.jdbc.inner.GaussConnectionImpl;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.sql.Helper;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.gaussdb.zenith.GaussUtils;
import com.rendarel.apm.plugin.gaussdb.zenith.collector.GaussDbCollector;

import java.net.SocketAddress;

public class ConnectionConnectInterceptor implements Interceptor {

    private final ThreadLocal<Boolean> hasErrorLocal = new ThreadLocal<Boolean>();

    public ConnectionConnectInterceptor() {
        GaussDbCollector.setDriverVersion(Util.getJarVersionFromProtectionDomain(GaussConnectionImpl.class.getProtectionDomain()));
    }

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
        try {
            hasErrorLocal.set(Boolean.TRUE);
            GaussDbCollector.onThrowable(e);
        } catch (Exception connectionException) {
            LogFactory.getLogger().log(Level.SEVERE, "", connectionException);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {
            boolean hasError = Boolean.TRUE.equals(hasErrorLocal.get());
            if (!hasError) {
                String address = "unknown";
                // Two argument shapes are handled: a SocketAddress first, or host and port
                // strings, so "dbhost" and "1888" give "dbhost:1888"; anything else leaves
                // "unknown".
                if (args.length >= 1 && args[0] instanceof SocketAddress) {
                    address = GaussUtils.getHostPostPair((SocketAddress) args[0]);
                } else if (args.length >= 2 && args[0] instanceof String && args[1] instanceof String) {
                    address = args[0] + ":" + args[1];
                }
                GaussConnectionImpl connection = ((GaussConnectionImpl) object);
                String catalog = connection.getCatalog();
                // update catalog
                if (catalog == null) {
                    // A null catalog becomes "unset", so a database name can still be built and
                    // registered.
                    catalog = "unset";
                }
                String dbName = Helper.getDbName(address, catalog);
                // register a connection id for the target database
                Integer id = Helper.CONNECTION_TARGET_MAP.registerResource(dbName);

                // attach to connectionId
                if (object instanceof TransformAccess) {
                    ((TransformAccess) object).setLopsAttribute(id);
                }

                // report connection-created metric
                GaussDbCollector.onConnectionCreated(id);
            }
            // Cleared whether or not an error was flagged, so the next connect on this thread
            // starts with no flag set.
            hasErrorLocal.remove();
        } catch (Exception connectionException) {
            LogFactory.getLogger().log(Level.SEVERE, "", connectionException);
        }
    }
}
