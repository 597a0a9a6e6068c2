package com.huawei.gaussdb.jdbc.core;

import com.huawei.gaussdb.jdbc.util.HostSpec;

/**
 * Stands in for the gaussdbjdbc driver's query executor (com.huawei.gaussdb), which is the maker's and is not
 * used: the host that PostgreSQL's driver connected to.
 */
public class QueryExecutor {

    private final org.postgresql.core.QueryExecutor executor;

    public QueryExecutor(org.postgresql.core.QueryExecutor executor) {
        this.executor = executor;
    }

    public HostSpec getHostSpec() {
        return new HostSpec(executor.getHostSpec().getHost(), executor.getHostSpec().getPort());
    }
}
