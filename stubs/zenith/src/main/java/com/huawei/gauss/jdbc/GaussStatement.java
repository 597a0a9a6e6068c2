package com.huawei.gauss.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stands in for the zenith driver's statement type (com.huawei.gauss), which is the maker's and is not used:
 * the statement's connection.
 */
public interface GaussStatement {

    Connection getConnection() throws SQLException;
}
