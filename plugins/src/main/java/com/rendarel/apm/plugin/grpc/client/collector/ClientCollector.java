/*
 * Singleton client collector whose static methods are the entry points the interceptors use. The
 * static block attaches the ClientAggregator and registers INSTANCE when the class is first
 * loaded. onStart hands back the aggregator's context map, which may be null. onError and
 * onFinally accept that map and do nothing when it is null or lacks a ClientStatsBase.
 */
package com.rendarel.apm.plugin.grpc.client.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.plugin.grpc.CollectorNames;
import com.rendarel.apm.plugin.grpc.GRPCContext;
import com.rendarel.apm.plugin.grpc.server.stats.ClientStatsBase;

import java.util.Map;

public class ClientCollector extends Collector {

    public final static ClientCollector INSTANCE = new ClientCollector();

    /**
     * Static so the static entry points can reach it; source order puts its initialisation before
     * the static block that uses it.
     */
    static ClientAggregator clientAggregator = new ClientAggregator();
    static {
        INSTANCE.addModelAggregator(clientAggregator);
        INSTANCE.register();
    }

    public void parseParameter(Map<String, String> parameters) {}

    @Override
    public String getCollectorName() {
        return CollectorNames.GRPC_CLIENT;
    }

    public static Map<String, Object> onStart(String methodName) {
        Map<String, Object> map = clientAggregator.onStart(methodName);
        return map;
    }

    public static void onError(Map<String, Object> map) {
        if (map != null) {
            Object stats = map.get(GRPCContext.STATSBASE_KEY);
            if (stats != null && (stats instanceof ClientStatsBase)) {
                clientAggregator.onError((ClientStatsBase) stats);
            }
        }
    }

    public static void onFinally(String envId, Map<String, Object> map) {
        if (map != null) {
            Object stats = map.get(GRPCContext.STATSBASE_KEY);
            Long startTime = (Long) map.get(GRPCContext.STARTTIME_KEY);
            if (stats != null && (stats instanceof ClientStatsBase)) {
                clientAggregator.onFinally((ClientStatsBase) stats, startTime, envId);
            }
        }
    }

}
