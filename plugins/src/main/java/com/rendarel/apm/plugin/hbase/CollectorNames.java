/*
 * Defines four string constants: the HBase label plus the client, serverNode and cluster names.
 */
package com.rendarel.apm.plugin.hbase;

public class CollectorNames {

	public static final String HBASE = "HBase";
	
	public static final String HBASE_CLIENT = "client";
	
	public static final String HBASE_SERVER_NODE = "serverNode";
	
	public static final String HBASE_CLUSTER = "cluster";

}
