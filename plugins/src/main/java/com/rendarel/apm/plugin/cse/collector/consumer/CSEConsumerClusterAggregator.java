/*
 * Keeps consumer-side call statistics per cluster, with one DefaultClusterStats per clusterId key
 * obtained through getValue. After each call, the consumer collector calls onFinally with the
 * elapsed nanos that the detail aggregator returned.
 */
package com.rendarel.apm.plugin.cse.collector.consumer;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.bootstrap.plugin.common.DefaultClusterStats;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.List;
import java.util.Map;

public class CSEConsumerClusterAggregator extends SinglePrimaryKeyAggregator<DefaultClusterStats> {
    private static final Logger LOG = LogFactory.getLogger();

    @Override
    public String getName() {
        return "cluster";
    }

    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> datas) {
        // Returns null, so a harvest produces no extra summary rows.
        return null;
    }

    @Override
    protected Class<DefaultClusterStats> getValueType() {
        return DefaultClusterStats.class;
    }

    public void onFinally(String clusterId, long nanos, int code) {
        // A blank or null cluster id is folded into the shared key "user", so calls without a
        // cluster are still counted.
        if (StringUtils.isBlank(clusterId)) {
            clusterId = "user";
        }
        DefaultClusterStats stats = getValue(clusterId);
        // Any status of 400 or above counts as an error before the time is recorded; for example,
        // 503 adds an error and still records the nanos.
        if (code >= 400) {
            stats.onError();
        }
        stats.onFinally(nanos);
    }

    @Override
    protected String primaryKey() {
        return "clusterId";
    }

    @Override
    public void parseParameters(Map<String, String> parameters) {

    }

}
