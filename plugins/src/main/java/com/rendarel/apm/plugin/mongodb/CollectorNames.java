/*
 * Holds the constant names under which the MongoDB collector groups its metrics, one per metric
 * category.
 */
package com.rendarel.apm.plugin.mongodb;

public class CollectorNames {

    public static final String MONGO_DB = "MongoDb";
    public static final String MONGO_CLIENT = "client";
    public static final String MONGO_CONNECTION = "connection";
    public static final String MONGO_CONNECTION_POOL = "connectionPool";
    public static final String MONGO_CLUSTER_INFO = "clusterInfo";
    public static final String MONGO_VERSION_INFO = "version";
    public static final String MONGO_CLUSTER = "cluster";
}
