package com.huawei.gaussdb.jdbc.core;

/**
 * Stands in for the gaussdbjdbc driver's parsed query (com.huawei.gaussdb), which is the maker's and is not
 * used: a plain statement's SQL, as PostgreSQL's driver makes it native.
 */
public class Query {

    private final String nativeSql;

    public Query(String nativeSql) {
        this.nativeSql = nativeSql;
    }

    public String getNativeSql() {
        return nativeSql;
    }

    public String toString(ParameterList parameters) {
        return nativeSql;
    }
}
