package com.huawei.gauss200.jdbc.core;

/**
 * Stands in for the gsjdbc200 driver's key of a cached plain statement (com.huawei.gauss200), which is the
 * maker's and is not used: its SQL.
 */
public class BaseQueryKey {

    private final String sql;

    public BaseQueryKey(String sql) {
        this.sql = sql;
    }
}
