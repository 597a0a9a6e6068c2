package com.goldendb.jdbc.internal.core.io;

import com.mysql.cj.conf.ConnectionUrl;

import java.sql.SQLException;
import java.util.Properties;

/**
 * Stands in for GoldenDB's connection class, which cannot be had: a MySQL Connector/J 8 connection, with
 * the host and port pair, catalog and closed state that it has.
 */
public class ConnectionImpl extends com.mysql.cj.jdbc.ConnectionImpl {

    public ConnectionImpl(String url, Properties info) throws SQLException {
        super(ConnectionUrl.getConnectionUrlInstance(url, info).getMainHost());
    }

    @Override
    public void close() throws SQLException {
        super.close();
    }
}
