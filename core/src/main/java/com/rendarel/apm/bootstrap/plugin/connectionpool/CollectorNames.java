/*
 * String constants naming supported connection-pool types and the keys used for connection
 * collection; the aggregator reports its name as the connection key.
 */
package com.rendarel.apm.bootstrap.plugin.connectionpool;

public class CollectorNames {

	public static final String DRUID = "Druid";
	
	public static final String C3P0 = "C3P0";
	
	public static final String DBCP = "DBCP";
	
	public static final String HIKARI = "Hikari";
	
	public static final String CONNECTION = "connection";
	
	
	public static final String DATA_SOURCE = "dataSource";
	
	public static final String ADDITIONAL_INFO = "additionalInfo";
	
	
}
