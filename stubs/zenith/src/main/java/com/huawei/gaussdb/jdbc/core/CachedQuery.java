package com.huawei.gaussdb.jdbc.core;

/**
 * Stands in for the gaussdbjdbc driver's cached query (com.huawei.gaussdb), which is the maker's and is not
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
