package com.rendarel.apm.plugin.cassandra3.apreload;

import com.rendarel.apm.bootstrap.plugin.common.DefaultServerNodeStats;

/**
 * The calls of one CQL statement, node, cluster or connection host: their count, errors, times and
 * time ranges, with one slow and one error trace id a period.
 */
public class CassandraStats extends DefaultServerNodeStats {
}
