package com.huawei.gauss.jdbc.inner;

import com.huawei.gauss.channel.context.statement.RowsData;
import com.mchange.v2.sql.filter.FilterResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * Stands in for the zenith driver's result set (com.huawei.gauss), which is the maker's and is not used: the
 * rows of a PostgreSQL JDBC result set, read at once, as the zenith driver holds them in its RowsData.
 */
public class GaussResultSetImpl extends FilterResultSet {

    private final RowsData rowsData;

    GaussResultSetImpl(ResultSet resultSet) throws SQLException {
        CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
        rows.populate(resultSet);
        resultSet.close();
        setInner(rows);
        rowsData = new RowsData(rows);
    }
}
