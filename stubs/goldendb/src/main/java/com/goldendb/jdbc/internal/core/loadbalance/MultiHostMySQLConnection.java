package com.goldendb.jdbc.internal.core.loadbalance;

import java.sql.Connection;

/**
 * Stands in for GoldenDB's load-balanced connection, which cannot be had: the active physical connection.
 */
public interface MultiHostMySQLConnection {

    Connection getActiveMySQLConnection();
}
