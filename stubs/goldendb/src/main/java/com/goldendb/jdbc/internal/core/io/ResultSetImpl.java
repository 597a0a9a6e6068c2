package com.goldendb.jdbc.internal.core.io;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Stands in for GoldenDB's result set class, which cannot be had: a MySQL Connector/J 8 result set.
 */
public class ResultSetImpl {

    private final ResultSet resultSet;

    public ResultSetImpl(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public void close() throws SQLException {
        resultSet.close();
    }

    public int getRow() throws SQLException {
        return resultSet.getRow();
    }

    public long getUpdateCount() {
        return ((com.mysql.cj.jdbc.result.ResultSetImpl) resultSet).getUpdateCount();
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        return resultSet.getMetaData();
    }

    public Object getObject(int column) throws SQLException {
        return resultSet.getObject(column);
    }
}
