package com.huawei.gauss200.jdbc.core;

/**
 * Stands in for the gsjdbc200 driver's cached query (com.huawei.gauss200), which is the maker's and is not
 * used: its key and query.
 */
public class CachedQuery {

    public final Object key;

    public final Query query;

    public CachedQuery(Object key, Query query) {
        this.key = key;
        this.query = query;
    }
}
