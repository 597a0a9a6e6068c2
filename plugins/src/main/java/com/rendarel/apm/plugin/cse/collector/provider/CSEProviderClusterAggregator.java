/*
 * Keeps provider-side statistics per cluster, with one DefaultClusterStats per clusterId. onStart
 * and onFinally both fold a blank id into "user", so the two calls for one request reach the same
 * entry. The provider collector decides the error flag and passes in the elapsed nanos.
 */
package com.rendarel.apm.plugin.cse.collector.provider;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.plugin.common.DefaultClusterStats;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.List;
import java.util.Map;

public class CSEProviderClusterAggregator extends SinglePrimaryKeyAggregator<DefaultClusterStats> {

    @Override
    public String getName() {
        return "cluster";
    }

    @Override
    protected String primaryKey() {
        return "clusterId";
    }

    @Override
    public void parseParameters(Map<String, String> parameters) {

    }

    public void onStart(String clusterId) {
        // Without this default, a request with no route id would have no key to count under.
        if (StringUtils.isBlank(clusterId)) {
            clusterId = "user";
        }
        DefaultClusterStats stats = getValue(clusterId);
        stats.onStart();
    }

    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> datas) {
        // Returns null, so a harvest produces no derived rows.
        return null;
    }

    @Override
    protected Class<DefaultClusterStats> getValueType() {
        return DefaultClusterStats.class;
    }

    public void onFinally(String clusterId, long nanos, boolean hasError) {
        if (StringUtils.isBlank(clusterId)) {
            clusterId = "user";
        }
        DefaultClusterStats stats = getValue(clusterId);
        // The error count is raised before the duration is recorded, using the flag the collector
        // computed from the status rules.
        if (hasError) {
            stats.onError();
        }
        stats.onFinally(nanos);
    }

}
