package com.huawei.gauss.jdbc.inner;

import com.mchange.v2.sql.filter.FilterConnection;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Stands in for the zenith driver's connection (com.huawei.gauss), which is the maker's and is not used: a
 * PostgreSQL JDBC connection to the address, opened by doConnect, to the database named by the property
 * "database".
 */
public class GaussConnectionImpl extends FilterConnection {

    public GaussConnectionImpl(String host, int port, Properties info) throws SQLException {
        doConnect(new InetSocketAddress(host, port), info);
    }

    public void doConnect(SocketAddress address, Properties info) throws SQLException {
        InetSocketAddress inet = (InetSocketAddress) address;
        setInner(new org.postgresql.Driver().connect("jdbc:postgresql://" + inet.getHostString() + ":" + inet.getPort()
                + "/" + info.getProperty("database"), info));
    }

    @Override
    public GaussStatementImpl createStatement() throws SQLException {
        return new GaussStatementImpl(this, inner.createStatement());
    }

    @Override
    public GaussPrepareStmtImpl prepareStatement(String sql) throws SQLException {
        return new GaussPrepareStmtImpl(this, sql);
    }

    @Override
    public void close() throws SQLException {
        super.close();
    }
}
