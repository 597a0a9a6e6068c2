/*
 * Tracks timing and errors per Elasticsearch node list for asynchronous requests, keyed by the
 * esNodes string. onStartAsync puts the stats object and its start time into a map owned by the
 * caller, under ES_CLUSTER_STATS and ES_CLUSTER_START_TIME. onErrorAsync and onFinallyAsync read
 * them back from that same map, so the map must travel with the request from start to finish.
 */
package com.rendarel.apm.plugin.elasticsearch.restclient.collector;

import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.elasticsearch.restclient.stats.EsClusterStats;

import java.util.Map;

public class EsClusterAggregator extends SinglePrimaryKeyAggregator<EsClusterStats>
{
    public static final String ES_CLUSTER_STATS = "esClusterStats";

    public static final String ES_CLUSTER_START_TIME = "esClusterStart";

    public static final String ES_NODES = "esNodes";

    @Override
    public void parseParameters(Map<String, String> parameters)
    {
    }

    /**
     * 获取顺序连接es时的OrderedNodes
     * @param esNodes
     * @param map
     */
    public void onStartAsync(String esNodes, Map<String, Object> map)
    {
        if (!isEnable)
        {
            return;
        }
        // Requests with the same node string share one stats object. The map must not be null,
        // since entries are written into it.
        EsClusterStats stats = (EsClusterStats)getValue(esNodes);
        //设置OrderedEsNodes节点
        stats.setOrderedEsNodes(esNodes);

        long startTime = stats.onStart();
        map.put(ES_CLUSTER_STATS, stats);
        map.put(ES_CLUSTER_START_TIME, Long.valueOf(startTime));
    }

    public void onErrorAsync(Map<String, Object> map, String errorTraceId)
    {
        if (!isEnable)
        {
            return;
        }
        EsClusterStats stats = (EsClusterStats)map.get(ES_CLUSTER_STATS);
        if (stats != null)
        {
            stats.onError(errorTraceId);
        }
    }

    public void onFinallyAsync(Map<String, Object> map)
    {
        if (!isEnable)
        {
            return;
        }
        EsClusterStats stats = (EsClusterStats)map.get(ES_CLUSTER_STATS);
        Long startTime = (Long)map.get(ES_CLUSTER_START_TIME);
        if (stats != null && startTime != null)
        {
            // The elapsed time is measured against System.nanoTime(), so the stored start must
            // come from the same clock. When onFinally returns true the request is slow, and the
            // trace id of the thread running this callback is recorded.
            long timeUsed = System.nanoTime() - startTime.longValue();
            if (stats.onFinally(timeUsed))
            {
                //慢请求，设置traceId
                stats.setSlowTraceId(TraceCollector.getTraceId());
            }
        }
    }

    @Override
    protected Class<EsClusterStats> getValueType()
    {
        return EsClusterStats.class;
    }

    @Override
    public String getName()
    {
        return "cluster";
    }

    @Override
    protected String primaryKey()
    {
        return ES_NODES;
    }

}
