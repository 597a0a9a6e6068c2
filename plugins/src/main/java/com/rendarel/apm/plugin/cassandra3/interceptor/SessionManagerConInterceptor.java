/*
 * Instruments the end of a Cassandra session manager's init so later tracing can tie requests to
 * hosts and to a live session. The class's static block records the driver jar version, or
 * "unknown" if the driver class can't be loaded. After init, onFinally reads the host list from
 * the cluster, stores it on the session object, maps each host to the full list, and registers the
 * session for a token. Errors from init go to the collector, and every failure inside these hooks
 * is logged, never rethrown.
 */
package com.rendarel.apm.plugin.cassandra3.interceptor;

import com.datastax.driver.core.Cluster;
import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.cassandra3.CassandraUtils;
import com.rendarel.apm.plugin.cassandra3.HostToClusterMapper;
import com.rendarel.apm.plugin.cassandra3.SessionHolder;
import com.rendarel.apm.plugin.cassandra3.collector.CassandraCollector;

public class SessionManagerConInterceptor implements Interceptor {

	static  {
		try {
			String driverVersion = Util.getJarVersionFromProtectionDomain(Cluster.class.getProtectionDomain());
			CassandraCollector.setDriverVersion(driverVersion);
		} catch (NoClassDefFoundError e) {
			CassandraCollector.setDriverVersion("unknown");
		}
	}

	@Override
	public void onError(Object caller, Object[] parameters, Throwable throwable, String signature, String agentSign) {
		try {
			CassandraCollector.onException(throwable);
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
	}

	@Override
	public void onFinally(Object caller, Object[] parameters, Object retrunObject, String signature, String agentSign) {
		try {
			if (caller != null) {
				// Index 0 must hold the Cluster; SessionManagerListener lists "cluster" first
				// among its fields, so reordering those fields breaks this cast.
				Cluster cluster = (Cluster) ((AttributeAccess) caller).getLopsFileds()[0];
				String hosts = CassandraUtils.getClusterHosts(cluster);

				// Save it into Session for later use
				TransformAccessUtils.saveToLopsAttributeMap(caller, "hosts", hosts);

				// Refresh the cluster's corresponding hosts
				HostToClusterMapper.save(hosts.split(","), hosts);

				// Register the sessionManager to SessionHolder
				// Later we can Check whether a sessionManager stills there
				int token = SessionHolder.register(caller);
				// The id is stored only for a positive token, so a failed registration leaves no
				// "sessionId" attribute.
				if (token > 0) {
					TransformAccessUtils.saveToLopsAttributeMap(caller, "sessionId", token);
				}
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}

	}

	@Override
	public Object[] onStart(Object caller, Object[] parameters, String signature, String agentSign) {
		// Do nothing
		return new Object[0];
	}

}
