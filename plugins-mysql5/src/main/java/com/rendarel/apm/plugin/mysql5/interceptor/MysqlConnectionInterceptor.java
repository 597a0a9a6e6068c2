/*
 * Instruments connection construction. On creation it records the driver's jar version once per
 * interceptor instance. It then registers a numbered resource for the database the connection
 * points at. A thread-related connecting flag from Mysql5Utils is raised in onStart and always
 * lowered in onFinally. The id is saved in the connection's attribute slot for the statement and
 * close interceptors.
 */
package com.rendarel.apm.plugin.mysql5.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.bootstrap.plugin.sql.Helper;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.mysql5.utils.Mysql5Utils;
import com.mysql.jdbc.ConnectionImpl;

public class MysqlConnectionInterceptor implements Interceptor {

	/**
	 * The version is read from the jar that loaded ConnectionImpl, not from the connection's
	 * metadata.
	 */
	public MysqlConnectionInterceptor() {
		String version = Util.getJarVersionFromProtectionDomain(ConnectionImpl.class.getProtectionDomain());
		MysqlCollector.setDriverVersion(version);
	}
	
	@Override
	public Object[] onStart(Object target, Object[] arguments, String className, String methodName) {
		// The flag stays raised during the whole constructor, so other interceptors can tell that
		// work is part of connecting.
		Mysql5Utils.setConnecting(true);
		return new Object[0];
	}

	@Override
	public void onFinally(Object target, Object[] arguments, Object result, String className, String methodName) {
		try {
			ConnectionImpl connection = (ConnectionImpl) target;
			if (target instanceof AttributeAccess) {
				// Indexes follow MysqlConnectionListener.getFields: 0 is host, 1 is port.
				Object[] fileds = ((AttributeAccess) target).getLopsFileds();
				
				String host = (String) fileds[0];
				Integer port = (Integer) fileds[1];
				
				// With host "db1" and port 3306 the key passed is "db1:3306", together with the
				// current catalog.
				String dbName = Helper.getDbName(host + ":" + port, connection.getCatalog());

				// The returned id is what getConnectionId and the close interceptor later read
				// back from the attribute slot.
				Integer id = Helper.CONNECTION_TARGET_MAP.registerResource(dbName);
				if (target instanceof TransformAccess) {
					((TransformAccess) target).setLopsAttribute(id);
				}
				
				MysqlCollector.onConnectionCreated(id);
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		} finally {
			// Runs even when reading fields or registering fails, so the connecting flag never
			// stays set.
			Mysql5Utils.setConnecting(false);
		}
	}

	@Override
	public void onError(Object target, Object[] arguments, Throwable e, String className, String methodName) {
	}

}
