/*
 * Wraps the parent's status snapshot and harvest so both give back the parent's row with the same
 * two keys removed.
 */
package com.rendarel.apm.plugin.grpc.server.stats;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.common.DefaultStats;

/***
 * Server端统计，不包含 maxTime 与 concurrentMax
 */
public class ServerClusterStatsBase extends DefaultStats {

    @Override
    public MonitorDataRow getStatus() {
        MonitorDataRow result = super.getStatus();
        // Both overrides strip the same keys, so status and harvested rows stay alike; a null row
        // skips the removal.
        if ( result != null ) {
            result.remove("maxTime");
            result.remove("concurrentMax");
        }
        return result;
    }

    @Override
    public MonitorDataRow harvest() {
        MonitorDataRow result = super.harvest();
        if (result != null) {
            result.remove("maxTime");
            result.remove("concurrentMax");
        }
        return result;
    }
}
