/*
 * Singleton facade that wires seven aggregators into one registered collector and offers static
 * hooks for the start, status, error and close of Elasticsearch requests. Synchronous client calls
 * reach the client aggregator through its thread-local state. Asynchronous and low-level HTTP
 * calls instead pass a map created at start through the status-code, error and close hooks, each
 * reading entries that earlier hooks stored there. The client-info aggregator also holds the
 * detected client versions behind the static version checks.
 */
package com.rendarel.apm.plugin.elasticsearch.restclient.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.plugin.common.DefaultExceptionAggregator;
import com.rendarel.apm.bootstrap.plugin.common.DefaultServerNodeAggregator;
import com.rendarel.apm.bootstrap.plugin.common.DefaultStatusCodeAggregator;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.InvocationAggregator;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;
import com.rendarel.apm.plugin.elasticsearch.restclient.EsUtils;
import com.rendarel.apm.plugin.elasticsearch.restclient.stats.EsClientStats;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;

/**
 * 统计监控
 */
public class EsRestClientCollector extends Collector
{

    /**
     * 数据统计类对象，单例
     */
    public static final EsRestClientCollector INSTANCE = new EsRestClientCollector();

    private static final EsClientAggregator ES_CLIENT_AGGREGATOR = new EsClientAggregator();

    private static final EsClientInfoAggregator ES_CLIENT_INFO_AGGREGATOR = new EsClientInfoAggregator();

    private static final InvocationAggregator INVOCATION_AGGREGATOR = new InvocationAggregator();

    private static final DefaultStatusCodeAggregator STATUS_CODE_AGGREGATOR = new DefaultStatusCodeAggregator();

    private static final DefaultServerNodeAggregator SERVER_NODE_AGGREGATOR = new DefaultServerNodeAggregator();

    private static final EsClusterAggregator ES_CLUSTER_AGGREGATOR = new EsClusterAggregator();

    private static final DefaultExceptionAggregator EXCEPTION_AGGREGATOR = new DefaultExceptionAggregator();

    /**
     * Status codes of this value or higher are counted as invocation errors.
     */
    private static final int EXPECTED_ERROR_CODE = 400;

    /**
     * Runs after all the static fields above are initialized, so every aggregator exists when it
     * is added. register is called last, so the collector is registered with its full aggregator
     * set.
     */
    static
    {
        INSTANCE.addModelAggregator(ES_CLIENT_AGGREGATOR);
        INSTANCE.addModelAggregator(ES_CLIENT_INFO_AGGREGATOR);
        INSTANCE.addModelAggregator(INVOCATION_AGGREGATOR);
        INSTANCE.addModelAggregator(STATUS_CODE_AGGREGATOR);
        INSTANCE.addModelAggregator(SERVER_NODE_AGGREGATOR);
        INSTANCE.addModelAggregator(ES_CLUSTER_AGGREGATOR);
        INSTANCE.addModelAggregator(EXCEPTION_AGGREGATOR);
        //注册采集器
        INSTANCE.register();
    }

    /**
     * @param parameters 采集器参数
     */
    @Override
    public void parseParameter(Map<String, String> parameters)
    {
        // Reads EsIndexRegexReformat as a list of regex conversion patterns. When the parameter is
        // absent, the index mapping already held by EsUtils is left unchanged.
        List<EsUtils.RegexConversionPattern> list = (List<EsUtils.RegexConversionPattern>)ParameterParseUtil.getParameterValue(parameters, "EsIndexRegexReformat", List.class, EsUtils.RegexConversionPattern.class);
        if (list != null)
        {
            EsUtils.setIndexRegexTargetMap(list);
        }
    }

    public static boolean isRestClientHighThanOrEqualTo63()
    {
        return ES_CLIENT_INFO_AGGREGATOR.isRestClientHighThanOrEqual63();
    }

    public static boolean isRestClientHighThanOrEqualTo64()
    {
        return ES_CLIENT_INFO_AGGREGATOR.isRestClientHighThanOrEqual64();
    }

    public static boolean isRestClientHighThanOrEqualTo70()
    {
        return ES_CLIENT_INFO_AGGREGATOR.isRestClientHighThanOrEqual70();
    }

    public static String getRestClientVersion()
    {
        return ES_CLIENT_INFO_AGGREGATOR.getRestClientVersion();
    }

    public static String getRestHighLevelClientVersion()
    {
        return ES_CLIENT_INFO_AGGREGATOR.getRestHighLevelClientVersion();
    }

    /**
     * The info aggregator ignores an empty version, so the version flags keep their previous
     * values.
     */
    public static void setRestClientVersion(String version)
    {
        ES_CLIENT_INFO_AGGREGATOR.setRestClientVersion(version);
    }

    public static void setRestHighLevelClientVersion(String version)
    {
        ES_CLIENT_INFO_AGGREGATOR.setRestHighLevelClientVersion(version);
    }

    //数据处理的统一接口

    /**
     * 统计，包括 ES操作的调用数、失败数，调用合计耗时等
     * @param clientId
     * @param url
     * @param method
     */
    public static EsClientStats onStart(String clientId, String url, String method)
    {
        // Returns null when collection is disabled; onResponseClose must follow on the same thread
        // to finish the timing and clear the thread state.
        return ES_CLIENT_AGGREGATOR.onStart(clientId, url, method);
    }

    /**
     * 异步启动RestHighLevelClient请求
     * @param clientId
     * @param url
     * @param method
     * @return 包含用于onResponseCloseAsync的startTime
     */
    public static Map<String, Object> onStartAsync(String clientId, String url, String method)
    {
        return ES_CLIENT_AGGREGATOR.onStartAsync(clientId, url, method);
    }

    /**
     * 异步onStatusCode
     * @param url
     * @param code
     * @param map
     * @param traceId
     */
    public static void onStatusCodeAsync(String url, int code, Map<String, Object> map, String traceId)
    {
        // Every code is counted per url, but only codes of 400 or more mark the invocation in the
        // map as failed. For example, 404 is counted as an error and 304 is not.
        STATUS_CODE_AGGREGATOR.onStatusCode(url, code);
        if (code >= EXPECTED_ERROR_CODE)
        {
            INVOCATION_AGGREGATOR.onErrorAsync(map, traceId);
        }

    }

    /**
     * es客户端的onResponseClose请求
     */
    public static void onResponseClose()
    {
        ES_CLIENT_AGGREGATOR.onResponseClose();
    }

    public static void onResponseCloseAsync(Long startTime, EsClientStats stats, String traceId)
    {
        ES_CLIENT_AGGREGATOR.onResponseCloseAsync(startTime, stats, traceId);
    }

    /**
     * 异常捕捉
     * @param throwable
     */
    public static void onException(Throwable throwable)
    {
        EXCEPTION_AGGREGATOR.onThrowable(throwable);
    }

    /**
     * 最终失败
     */
    public static void onDefinitiveFailure()
    {
        ES_CLIENT_AGGREGATOR.onDefinitiveFailure();
    }

    /**
     * 重试失败，重试累计次数
     */
    public static void onTrackFailure()
    {
        ES_CLIENT_AGGREGATOR.onTrackFailure();
    }

    /**
     * 异步最终失败
     */
    public static void onDefinitiveFailureAsync(EsClientStats stats, String traceId)
    {
        ES_CLIENT_AGGREGATOR.onDefinitiveFailureAsync(stats, traceId);
    }

    /**
     * 异步重试失败，重试累计次数
     */
    public static void onTrackFailureAsync(EsClientStats stats)
    {
        ES_CLIENT_AGGREGATOR.onTrackFailureAsync(stats);
    }

    /**
     * 使用httpclient、或者reindex，getLowLevelClient的请求会走这个
     * @param host
     * @param requestUri
     * @param method
     * @param esOrderedNodes
     * @param clientType
     * @return
     */
    public static Map<String, Object> httpclientOnStartAsync(HttpHost host, String requestUri, String method,
            String esOrderedNodes, String clientType)
    {
        // If the endpoint cannot be converted, this empty map is kept and no invocation stats are
        // started; the entries below are still added.
        Map<String, Object> map = new HashMap<String, Object>();
        //获取serveraddr
        String hostAddress = EsUtils.getHostAddress(host);
        SERVER_NODE_AGGREGATOR.onStart(hostAddress);

        //接口级别记录
        String targetUrl = EsUtils.convertEndpoint(requestUri);
        if (targetUrl != null)
        {
            // Replaces the local map, so everything added afterwards goes into the map returned by
            // the invocation aggregator, and the caller gets that map back.
            map = INVOCATION_AGGREGATOR.onStartAsync(host.toURI(), targetUrl, method, clientType);
        }

        map.put("isInEs", Boolean.TRUE);
        //暂存hostAddress，用于statusCode
        map.put("serverAddr", hostAddress);

        //用于esCluster统计
        map.put("esClusterNodes", esOrderedNodes);
        // Adds the cluster stats and their start time to the same map, keyed by the ordered node
        // list.
        ES_CLUSTER_AGGREGATOR.onStartAsync(esOrderedNodes, map);
        return map;
    }

    public static void httpclientOnResponseCloseAsync(Map<String, Object> map, String traceId)
    {
        INVOCATION_AGGREGATOR.onResponseCloseAsyncWithoutTx(null, map, traceId);

        //根据ServerAddr获取response信息
        Map<String, Object> serverAddrMap = SERVER_NODE_AGGREGATOR.onFinallyAsync((String)map.get("serverAddr"),
                (Long)map.get("starttime"), traceId);
        // The server-node aggregator gets the start time from the map's "starttime" entry. A
        // transaction is recorded only when it returns a serverAddrTimeUsed value.
        Long timeUsed = (Long)serverAddrMap.get("serverAddrTimeUsed");
        if (timeUsed != null)
        {
            //如果无异常发生，该值为空
            Boolean hasError = (Boolean)map.get("serverAddrErr");
            // Only httpclientOnError puts serverAddrErr, so it must run before this close for the
            // transaction to count as failed.
            if (hasError == null)
            {
                hasError = Boolean.FALSE;
            }
            // The transaction target is "Elasticsearch:" followed by the esClusterNodes entry, and
            // the txName list is taken from the same map.
            TransactionCollector.collect(timeUsed, hasError, String.valueOf(IdentityConfigManager.getEnvId()),
                    "Elasticsearch:" + map.get("esClusterNodes"), (List<String>)map.get("txName"), "EsRestClient");
        }

        //es集群结束
        ES_CLUSTER_AGGREGATOR.onFinallyAsync(map);
    }

    public static void httpclientOnError(Map<String, Object> map, String traceId)
    {
        INVOCATION_AGGREGATOR.onErrorAsync(map, traceId);
        // The server-node aggregator's answer is kept in the map so that the later close can pass
        // it on to the transaction.
        Boolean hasError = SERVER_NODE_AGGREGATOR.onErrorAsync((String)map.get("serverAddr"), traceId);
        map.put("serverAddrErr", hasError);

        ES_CLUSTER_AGGREGATOR.onErrorAsync(map, traceId);
    }

    @Override
    public String getCollectorName()
    {
        return "EsRestClient";
    }

}
