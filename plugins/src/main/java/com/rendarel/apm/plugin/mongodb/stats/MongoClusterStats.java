package com.rendarel.apm.plugin.mongodb.stats;

import com.rendarel.apm.bootstrap.plugin.common.DefaultServerNodeStats;

/**
 * The timing of the calls to one cluster, keyed by its node list, with the trace ids of the
 * period's slowest call and of an error.
 */
public class MongoClusterStats extends DefaultServerNodeStats {
}
