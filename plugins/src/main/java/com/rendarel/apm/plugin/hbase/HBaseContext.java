/*
 * Holds attribute-label constants for HBase trace data and a per-thread slot holding a
 * ClusterConnection.
 */
package com.rendarel.apm.plugin.hbase;

import com.rendarel.apm.bootstrap.AttributeAccess;

import org.apache.hadoop.hbase.client.ClusterConnection;
import org.apache.hadoop.hbase.client.RegionServerCallable;

public final class HBaseContext {

	public static final String HBASE = "HBase";

	public static final String SERVER_ADDRESS = "Server Address";

	public static final String TABLE_NAME = "Table Name";

	public static final String COMMAND = "Command";

	public static final String REQUEST = "Request";

	public static final String ROW_COUNT_QUERIED = "Rows Queried";

	public static final String ROW_COUNT_UPDATED = "Rows Updated";

	public static final String TX_NAME = "txName";

	public static final ThreadLocal<ClusterConnection> CONNECTION_LOCAL = new ThreadLocal<ClusterConnection>();

	/**
	 * Takes index 0 of the callable's getLopsFileds array as the connection; if the callable does
	 * not implement AttributeAccess nothing is stored, and any earlier value on this thread stays
	 * in place.
	 */
	public static void setConnectionLocal(RegionServerCallable callable) {
		if (callable instanceof AttributeAccess) {
			ClusterConnection connection = (ClusterConnection) ((AttributeAccess) callable).getLopsFileds()[0];
			CONNECTION_LOCAL.set(connection);
		}
	}

	/**
	 * Clears this thread's slot; pair it with setConnectionLocal so that a reused thread does not
	 * keep the connection.
	 */
	public static void removeConnectionLocal() {
		CONNECTION_LOCAL.remove();
	}

}
