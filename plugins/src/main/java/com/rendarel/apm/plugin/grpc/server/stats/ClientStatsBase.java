/*
 * Extends the section statistics so each harvested row also carries an environment id, which must
 * be set through the setter beforehand.
 */
package com.rendarel.apm.plugin.grpc.server.stats;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;

public class ClientStatsBase extends DefaultSectionStats {

    private String envId;

    public String getEnvId() {
        return envId;
    }

    public void setEnvId(String envId) {
        this.envId = envId;
    }

    @Override
    public MonitorDataRow harvest(int[] newRanges) {
        MonitorDataRow result = super.harvest(newRanges);
        // A null row from the parent is returned as is; otherwise envId is stored as it stands,
        // null if never set.
        if (result != null) {
            result.put("envId", this.envId);
        }
        return result;
    }
}
