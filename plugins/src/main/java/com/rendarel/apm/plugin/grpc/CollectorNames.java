/*
 * String names used by the gRPC collectors: GRPC_CLIENT names the client collector and its trace
 * spans, while the detail and cluster names key the per-method and per-environment result sets.
 */
package com.rendarel.apm.plugin.grpc;

public class CollectorNames {

    /**
     * 用于GRPC的方法调用统计
     */
    public static final String GRPC_CLIENT = "GRPCClient";
    public static final String GRPC_SERVER = "GRPCServer";

    public static final String SERVER_DETAIL = "detail";
    public static final String SERVER_CLUSTER = "cluster";

    public static final String CLIENT_DETAIL = "detail";
    public static final String CLIENT_CLUSTER = "cluster";
}
