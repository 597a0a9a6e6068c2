/*
 * Shared constants: a per-thread cluster-URL holder and the keys under which a connection's id and
 * URLs are stored.
 */
package com.rendarel.apm.plugin.clickhouse;

public class ClickHouseContext 
{
    public static final ThreadLocal<String> clusterUrlsLocal = new ThreadLocal<String>();
    
    public static final String CONNECTION_ID = "id";
    
    public static final String CLUSTER_URLS = "urls";
    
    
}
