package com.huawei.gauss.jdbc.inner;

import com.huawei.gauss.jdbc.GaussStatement;
import com.mchange.v2.sql.filter.FilterPreparedStatement;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stands in for the zenith driver's prepared statement (com.huawei.gauss), which is the maker's and is not
 * used: a PostgreSQL JDBC prepared statement of the connection, with its SQL as written and as PostgreSQL's
 * driver makes it native, run by GaussPrepareStatementHelper.
 */
public class GaussPrepareStmtImpl extends FilterPreparedStatement implements GaussStatement {

    private final GaussConnectionImpl connection;

    private final String orginalSql;

    private final String parsedSql;

    GaussPrepareStmtImpl(GaussConnectionImpl connection, String sql) throws SQLException {
        super(connection.getInner().prepareStatement(sql));
        this.connection = connection;
        this.orginalSql = sql;
        this.parsedSql = connection.getInner().nativeSQL(sql);
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public int executeUpdate() throws SQLException {
        return GaussPrepareStatementHelper.executeUpdate(this);
    }
}
