/*
 * Shared SQL helpers: a fixed-size map from connection id to target string, and two builders for
 * that string.
 */
package com.rendarel.apm.bootstrap.plugin.sql;

import com.rendarel.apm.bootstrap.utils.IntegerMap;

/**
 * 支持所有SQL类型的帮助类
 *
 */
public class Helper {
    
    public static final int MAX_CONNECTION_TARGET_COUNT = 100;
    
    /**
     * Read by the connection aggregator and MysqlTrace to label a connection id with its target.
     */
    public static final IntegerMap CONNECTION_TARGET_MAP = new IntegerMap(MAX_CONNECTION_TARGET_COUNT);
    
    /**
     * Example: "db1:3306" and "orders" give "db1:3306:orders"; a null part is appended as "null".
     */
    public static String getDbName(String hostPortPair, String origDatabaseToConnectTo) {
        StringBuilder sb = new StringBuilder();
        sb.append(hostPortPair)
            .append(":")
            .append(origDatabaseToConnectTo);
        return sb.toString();
    }
    
    /**
     * Same form as the two-argument version: "db1", 3306, "orders" gives "db1:3306:orders".
     */
    public static String getDbName(String host, int port, String origDatabaseToConnectTo) {
        StringBuilder sb = new StringBuilder();
        sb.append(host)
            .append(":")
            .append(port)
            .append(":")
            .append(origDatabaseToConnectTo);
        return sb.toString();
    }
}
