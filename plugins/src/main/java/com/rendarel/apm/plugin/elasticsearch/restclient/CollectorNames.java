package com.rendarel.apm.plugin.elasticsearch.restclient;

/**
 * Collector 枚举Elasticsearch 插件中所有封装CollectorBase 的类名。
 */
public final class CollectorNames {
    /**
     * Values used as collector names.
     */
    public static final String ES_REST_CLIENT = "EsRestClient"; // 封装客户端生成参数
    public static final String ES_CLIENT = "esClient"; // 封装ElasticsearchTransportClient 或者NodeClient 的参数
    public static final String CLIENT_INF0 = "clientInfo"; // 客户端基本信息
    public static final String ES_CLUSTER = "cluster"; // 集群基本信息
}
