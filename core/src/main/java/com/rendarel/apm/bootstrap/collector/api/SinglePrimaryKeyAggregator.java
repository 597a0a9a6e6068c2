package com.rendarel.apm.bootstrap.collector.api;

import java.util.Map;

/**
 * Keyed by one string column.
 */
public abstract class SinglePrimaryKeyAggregator<T extends StatsBase> extends AbstractPrimaryKeyValueAggregator<String, T> {

    /**
     * @return the name of the key column
     */
    protected abstract String primaryKey();

    @Override
    protected void setPrimaryKey(MonitorDataRow row, String key) {
        row.put(primaryKey(), key);
    }

    @Override
    public String getPrimaryKey(Map<String, String> primaryKeyValues) {
        // Null when the request lacks the column, and getStatus then returns null.
        return primaryKeyValues == null ? null : primaryKeyValues.get(primaryKey());
    }
}
