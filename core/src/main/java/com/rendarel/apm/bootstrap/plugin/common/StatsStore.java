package com.rendarel.apm.bootstrap.plugin.common;

import com.rendarel.apm.bootstrap.collector.api.PrimaryKey;

/**
 * Where an aggregator keeps its statistics by key.
 */
public interface StatsStore<T> {

    /**
     * @return the key's statistics, created when absent; null when none can be given
     */
    T get(PrimaryKey key);
}
