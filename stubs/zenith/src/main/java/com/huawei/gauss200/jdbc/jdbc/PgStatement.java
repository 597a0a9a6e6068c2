package com.huawei.gauss200.jdbc.jdbc;

import com.huawei.gauss200.jdbc.core.BaseQueryKey;
import com.huawei.gauss200.jdbc.core.CachedQuery;
import com.huawei.gauss200.jdbc.core.ParameterList;
import com.huawei.gauss200.jdbc.core.Query;
import com.mchange.v2.sql.filter.FilterStatement;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stands in for the gsjdbc200 driver's statement (com.huawei.gauss200), which is the maker's and is not used:
 * a statement of PostgreSQL's JDBC driver, each SQL run through executeInternal.
 */
public class PgStatement extends FilterStatement {

    private final PgConnection connection;

    private PgResultSet resultSet;

    PgStatement(PgConnection connection, Statement statement) {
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

    @Override
    public boolean execute(String sql) throws SQLException {
        executeInternal(new CachedQuery(new BaseQueryKey(sql), new Query(connection.nativeSQL(sql))), new ParameterList(), 0);
        return resultSet != null;
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        execute(sql);
        return resultSet;
    }

    protected void executeInternal(CachedQuery cachedQuery, ParameterList parameters, int flags) throws SQLException {
        resultSet = null;
        if (inner.execute(cachedQuery.query.getNativeSql())) {
            resultSet = new PgResultSet(inner.getResultSet());
        }
    }
}
