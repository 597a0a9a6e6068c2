package com.huawei.gaussdb.jdbc.jdbc;

import com.mchange.v2.sql.filter.FilterResultSet;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * Stands in for the gaussdbjdbc driver's result set (com.huawei.gaussdb), which is the maker's and is not used:
 * the rows of a result set of PostgreSQL's JDBC driver, read at once, with their text and columns.
 */
public class PgResultSet extends FilterResultSet {

    private final List<byte[][]> rows = new ArrayList<byte[][]>();

    private final ResultSetMetaData fields;

    PgResultSet(ResultSet resultSet) throws SQLException {
        CachedRowSet cached = RowSetProvider.newFactory().createCachedRowSet();
        cached.populate(resultSet);
        resultSet.close();
        fields = cached.getMetaData();
        while (cached.next()) {
            byte[][] row = new byte[fields.getColumnCount()][];
            for (int i = 0; i < row.length; i++) {
                String value = cached.getString(i + 1);
                row[i] = value == null ? null : value.getBytes(StandardCharsets.UTF_8);
            }
            rows.add(row);
        }
        cached.beforeFirst();
        setInner(cached);
    }
}
