/*
 * A HashMap of column name to value for one row; add puts a column and returns the row, so calls
 * chain: row.add("a", 1).add("b", 2).
 */
package com.rendarel.apm.bootstrap.collector.api;

import java.util.HashMap;

/**
 * One harvested row: column name to value.
 */
public class MonitorDataRow extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public MonitorDataRow() {
        super();
    }

    public MonitorDataRow(int initialCapacity) {
        super(initialCapacity);
    }

    public MonitorDataRow add(String key, Object value) {
        put(key, value);
        return this;
    }
}
