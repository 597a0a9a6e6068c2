/*
 * A key of several strings compared by value: equals and hashCode work element by element, so
 * equal strings find one map entry.
 */
package com.rendarel.apm.bootstrap.collector.api;

import java.util.Arrays;

/**
 * A key made of several strings, any of them null.
 */
public final class PrimaryKey {

    private final String[] keys;

    public PrimaryKey(String... keys) {
        // Cloned so later changes to the caller's array cannot alter a key held in a map; null
        // becomes an empty key.
        this.keys = keys == null ? new String[0] : keys.clone();
    }

    public String get(int index) {
        return keys[index];
    }

    public int size() {
        return keys.length;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PrimaryKey && Arrays.equals(keys, ((PrimaryKey) obj).keys);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keys);
    }

    @Override
    public String toString() {
        return Arrays.toString(keys);
    }
}
