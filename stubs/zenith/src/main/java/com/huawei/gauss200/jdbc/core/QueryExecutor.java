package com.huawei.gauss200.jdbc.core;

import com.huawei.gauss200.jdbc.util.HostSpec;

/**
 * Stands in for the gsjdbc200 driver's query executor (com.huawei.gauss200), which is the maker's and is not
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
