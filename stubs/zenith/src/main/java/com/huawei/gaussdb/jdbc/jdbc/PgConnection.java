package com.huawei.gaussdb.jdbc.jdbc;

import com.huawei.gaussdb.jdbc.core.QueryExecutor;
import com.mchange.v2.sql.filter.FilterConnection;

import java.sql.SQLException;
import java.util.Properties;

import org.postgresql.core.BaseConnection;

/**
 * Stands in for the gaussdbjdbc driver's connection (com.huawei.gaussdb), which is the maker's and is not used:
 * a connection of PostgreSQL's JDBC driver to the URL.
 */
public class PgConnection extends FilterConnection {

    public PgConnection(String url, Properties info) throws SQLException {
        super(new org.postgresql.Driver().connect(url, info));
    }

    public QueryExecutor getQueryExecutor() throws SQLException {
        return new QueryExecutor(inner.unwrap(BaseConnection.class).getQueryExecutor());
    }

    @Override
    public PgStatement createStatement() throws SQLException {
        return new PgStatement(this, inner.createStatement());
    }

    @Override
    public void close() throws SQLException {
        super.close();
    }
}
