package com.goldendb.jdbc;

import com.goldendb.jdbc.internal.core.io.ConnectionImpl;
import com.goldendb.jdbc.internal.core.io.ResultSetImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stands in for GoldenDB's statement class, which cannot be had: a MySQL Connector/J 8 statement of the
 * connection.
 */
public class StatementImpl {

    private final ConnectionImpl connection;

    final Statement statement;

    private ResultSetImpl resultSet;

    public StatementImpl(ConnectionImpl connection) throws SQLException {
        this(connection, connection.createStatement());
    }

    StatementImpl(ConnectionImpl connection, Statement statement) {
        this.connection = connection;
        this.statement = statement;
    }

    public Connection getConnection() {
        return connection;
    }

    public int getUpdateCount() throws SQLException {
        return statement.getUpdateCount();
    }

    public ResultSetImpl getResultSet() {
        return resultSet;
    }

    public boolean execute(String sql) throws SQLException {
        return executeInternal(sql, false);
    }

    public int executeUpdate(String sql) throws SQLException {
        return (int) executeUpdateInternal(sql, false, false);
    }

    public boolean executeInternal(String sql, boolean returnGeneratedKeys) throws SQLException {
        boolean hasResultSet = statement.execute(sql);
        resultSet = hasResultSet ? new ResultSetImpl(statement.getResultSet()) : null;
        return hasResultSet;
    }

    public long executeUpdateInternal(String sql, boolean isBatch, boolean returnGeneratedKeys) throws SQLException {
        resultSet = null;
        return statement.executeUpdate(sql);
    }

    public ResultSetImpl executeQuery(String sql) throws SQLException {
        resultSet = new ResultSetImpl(statement.executeQuery(sql));
        return resultSet;
    }

    void setResultSet(ResultSetImpl resultSet) {
        this.resultSet = resultSet;
    }
}
