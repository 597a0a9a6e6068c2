package com.huawei.gauss.jdbc.inner;

import java.sql.SQLException;

/**
 * Stands in for the zenith driver's prepared statement runner (com.huawei.gauss), which is the maker's and is
 * not used: runs the statement's PostgreSQL JDBC prepared statement.
 */
public class GaussPrepareStatementHelper {

    public static int executeUpdate(GaussPrepareStmtImpl statement) throws SQLException {
        return statement.getInner().executeUpdate();
    }
}
