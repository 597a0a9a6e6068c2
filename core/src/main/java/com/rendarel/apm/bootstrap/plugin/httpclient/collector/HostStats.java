/*
 * Section statistics for one envId key that add the latest host URI as a "hostUri" column to each
 * non-null harvested row; HostAggregator sets the URI on every response close.
 */
package com.rendarel.apm.bootstrap.plugin.httpclient.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;

public class HostStats extends DefaultSectionStats {
    private String hostUri;

    public String getHostUri() {
        return hostUri;
    }

    public void setHostUri(String hostUri) {
        this.hostUri = hostUri;
    }

    @Override
    public MonitorDataRow harvest(int[] newRanges) {
        MonitorDataRow result = super.harvest(newRanges);

        if (result != null) {
            result.add("hostUri", hostUri);
        }
        return result;
    }


}
