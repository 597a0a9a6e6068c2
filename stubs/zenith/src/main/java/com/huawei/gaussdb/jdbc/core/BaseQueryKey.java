package com.huawei.gaussdb.jdbc.core;

/**
 * Stands in for the gaussdbjdbc driver's key of a cached plain statement (com.huawei.gaussdb), which is the
 * maker's and is not used: its SQL.
 */
public class BaseQueryKey {

    private final String sql;

    public BaseQueryKey(String sql) {
        this.sql = sql;
    }
}
