package com.huawei.gauss.jdbc.inner;

import com.huawei.gauss.jdbc.GaussStatement;
import com.mchange.v2.sql.filter.FilterStatement;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stands in for the zenith driver's statement (com.huawei.gauss), which is the maker's and is not used: a
 * PostgreSQL JDBC statement of the connection, run by GaussStatementHelper.
 */
public class GaussStatementImpl extends FilterStatement implements GaussStatement {

    private final GaussConnectionImpl connection;

    private GaussResultSetImpl resultSet;

    GaussStatementImpl(GaussConnectionImpl connection, Statement statement) {
        super(statement);
        this.connection = connection;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public ResultSet getResultSet() {
        return resultSet;
    }

    void setResultSet(GaussResultSetImpl resultSet) {
        this.resultSet = resultSet;
    }

    @Override
    public boolean execute(String sql) throws SQLException {
        return GaussStatementHelper.execute(this, sql, NO_GENERATED_KEYS);
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        return GaussStatementHelper.executeQuery(this, sql);
    }
}
