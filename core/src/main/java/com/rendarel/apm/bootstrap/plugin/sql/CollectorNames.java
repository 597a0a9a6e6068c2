/*
 * Collector name constants for the supported SQL databases, used to label trace spans.
 */
package com.rendarel.apm.bootstrap.plugin.sql;

/**
 * Collector名称.
 *
 */
public class CollectorNames {
    
    /**
     * Same text that MysqlCollector.getCollectorName returns and that onConnectionEnd passes as
     * the collector name.
     */
    public static final String COLLECTOR_MYSQL = "Mysql";
    
    public static final String COLLECTOR_PGSQL = "Postgresql";
    
    public static final String COLLECTOR_CLICKHOUSE = "ClickHouse";
    
    public static final String COLLECTOR_GAUSS_DB = "GaussDb";
    
    public static final String COLLECTOR_ORACLE = "Oracle";
    
    public static final String COLLECTOR_GOLDEN_DB = "GoldenDB";
    
}
