package com.rendarel.apm.bootstrap.collector.api;

import java.util.List;
import java.util.Map;

/**
 * Keyed by several string columns.
 */
public abstract class MultiPrimaryKeyAggregator<T extends StatsBase> extends AbstractPrimaryKeyValueAggregator<PrimaryKey, T> {

    /**
     * @return the names of the key columns, in key order
     */
    protected abstract List<String> primaryKey();

    protected abstract int primaryKeyLength();

    public T getValue(String... keys) {
        // PrimaryKey copies the array, so a later change to it leaves the key alone.
        return getValue(new PrimaryKey(keys));
    }

    /**
     * Whether a call of this key is traced; every call is unless a subclass decides.
     */
    public boolean sample(String first, String second) {
        return true;
    }

    @Override
    protected void setPrimaryKey(MonitorDataRow row, PrimaryKey key) {
        List<String> names = primaryKey();
        // Stops at the shorter of names and key, so surplus names or values are skipped.
        for (int i = 0; i < names.size() && i < key.size(); i++) {
            row.put(names.get(i), key.get(i));
        }
    }

    @Override
    public PrimaryKey getPrimaryKey(Map<String, String> primaryKeyValues) {
        if (primaryKeyValues == null) {
            return null;
        }
        List<String> names = primaryKey();
        // Sized by primaryKeyLength, so a column missing from the request leaves null in its place
        // and the key still compares by position.
        String[] keys = new String[primaryKeyLength()];
        for (int i = 0; i < keys.length && i < names.size(); i++) {
            keys[i] = primaryKeyValues.get(names.get(i));
        }
        return new PrimaryKey(keys);
    }
}
