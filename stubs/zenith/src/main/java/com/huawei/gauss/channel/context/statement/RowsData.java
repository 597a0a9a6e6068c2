package com.huawei.gauss.channel.context.statement;

import javax.sql.rowset.CachedRowSet;

/**
 * Stands in for the zenith driver's rows of a result (com.huawei.gauss), which is the maker's and is not used:
 * the rows that a PostgreSQL query returned, read into a cached row set.
 */
public class RowsData {

    private final CachedRowSet rows;

    public RowsData(CachedRowSet rows) {
        this.rows = rows;
    }

    public int getRowCount() {
        return rows.size();
    }
}
