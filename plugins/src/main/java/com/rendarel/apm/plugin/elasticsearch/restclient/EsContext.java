/*
 * Shared string keys for attribute maps and trace context in the Elasticsearch plugin, plus one
 * per-thread trace map.
 */
package com.rendarel.apm.plugin.elasticsearch.restclient;

import java.util.Map;

/**
 * elasticsearch常量
 */
public final class EsContext {

    public static final String ELASTICSEARCH = "Elasticsearch";


    public static final String ES_NODES = "esNodes"; // es 服务器地址

    public static final String ES_DEAD_NODES = "esDeadNodes"; // es 服务器宕机地址

    public static final String POOL_ID = "poolId";

    public static final String SPAN_EVENT = "spanEvent"; // spanEvent 上下文key

    public static final String START_TIME = "startTime"; // 开始执行时间

    public static final String STATS = "stats"; // 语句执行耗时

    /**
     * The key under which ClientObjectHolder caches each client's numeric id.
     */
    public static final String CLIENT_ID = "clientId"; // 客户端id

    public static final String URL = "url";

    public static final String IS_FIRST_CALL = "isFirst"; // 是否第一次调用入口

    public static final String REST_CLIENT_VERSION = "RestClientVersion"; // RestClient version

    public static final String REST_HIGH_LEVEL_CLIENT_VERSION = "RestHighLevelClientVersion"; // RestHighLevelClient Version

    /**
     * The key under which ClientObjectHolder flags a client's connection manager as Elasticsearch
     * traffic.
     */
    public static final String IS_IN_ES = "isInEs"; // 是否在elasticsearch的客户端调用栈内执行

    public static final String ES_CLUSTER_NODES = "esClusterNodes";


    /**
     * Each thread has its own map, and get returns null until code on that thread sets one.
     */
    public static final ThreadLocal<Map<String, Object>> TRACE_MAP_LOCAL = new ThreadLocal<Map<String, Object>>();

    public static final String TX_NAME = "txName";

}
