package com.goldendb.jdbc;

import com.goldendb.jdbc.internal.core.io.ConnectionImpl;
import com.goldendb.jdbc.internal.core.io.ResultSetImpl;
import com.mysql.cj.jdbc.ClientPreparedStatement;

import java.sql.SQLException;

/**
 * Stands in for GoldenDB's prepared statement class, which cannot be had: a MySQL Connector/J 8 prepared
 * statement of the connection.
 */
public class PreparedStatement extends StatementImpl {

    private final String sql;

    public PreparedStatement(ConnectionImpl connection, String sql) throws SQLException {
        super(connection, connection.prepareStatement(sql));
        this.sql = sql;
    }

    public String getPreparedSql() {
        return sql;
    }

    public String asSql() throws SQLException {
        return ((ClientPreparedStatement) statement).asSql();
    }

    public void setInt(int index, int value) throws SQLException {
        ((java.sql.PreparedStatement) statement).setInt(index, value);
    }

    public void setString(int index, String value) throws SQLException {
        ((java.sql.PreparedStatement) statement).setString(index, value);
    }

    public boolean execute() throws SQLException {
        boolean hasResultSet = ((java.sql.PreparedStatement) statement).execute();
        setResultSet(hasResultSet ? new ResultSetImpl(statement.getResultSet()) : null);
        return hasResultSet;
    }

    public int executeUpdate() throws SQLException {
        setResultSet(null);
        return ((java.sql.PreparedStatement) statement).executeUpdate();
    }

    public ResultSetImpl executeQuery() throws SQLException {
        ResultSetImpl resultSet = new ResultSetImpl(((java.sql.PreparedStatement) statement).executeQuery());
        setResultSet(resultSet);
        return resultSet;
    }
}
