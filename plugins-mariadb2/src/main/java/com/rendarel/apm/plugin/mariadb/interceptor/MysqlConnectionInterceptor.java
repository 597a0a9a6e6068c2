/*
 * Assigns each new MariaDB connection an id and reports its creation to MysqlCollector. The
 * interceptor's own constructor records the driver version from the jar holding MariaDbConnection.
 * onFinally runs after the connection constructor: it derives the target database name, registers
 * it and stores the returned id on the connection, where the statement and close interceptors read
 * it.
 */
package com.rendarel.apm.plugin.mariadb.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.bootstrap.plugin.sql.Helper;
import com.rendarel.apm.bootstrap.utils.Util;

import org.mariadb.jdbc.MariaDbConnection;

/**
 * Connection创建切面
 */
public class MysqlConnectionInterceptor implements Interceptor {

	public MysqlConnectionInterceptor() {
		MysqlCollector.setDriverVersion(Util.getJarVersionFromProtectionDomain(MariaDbConnection.class.getProtectionDomain()));
	}

	@Override
	public Object[] onStart(Object thisObject, Object[] args, String className, String methodName) {
		return new Object[0];
	}

	@Override
	public void onError(Object thisObject, Object[] args, Throwable throwable, String className, String methodName) {
	}

	@Override
	public void onFinally(Object thisObject, Object[] args, Object result, String className, String methodName) {
		try {
			MariaDbConnection conn = (MariaDbConnection) thisObject;
			String url = Helper.getDbName(conn.getHostname(), conn.getPort(), conn.getCatalog());
			// The id comes from registering, in the shared target map, the name built from host,
			// port and catalog; it is reported even when the instance cannot hold it.
			Integer connectionId = Helper.CONNECTION_TARGET_MAP.registerResource(url);
			if (thisObject instanceof TransformAccess) {
				((TransformAccess) thisObject).setLopsAttribute(connectionId);
			}
			MysqlCollector.onConnectionCreated(connectionId);
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}

	}

}
