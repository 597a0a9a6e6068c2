/*
 * The single collector for the CoAP server: it owns four aggregators and exposes static hooks that
 * the interceptors call. onStart runs the URL aggregator first and passes its context map to the
 * cluster aggregator, which adds the cluster stats to it. onError and onFinally pass the same
 * stats objects and start time to both aggregators, so the URL and cluster durations share one
 * start reading.
 */
package com.rendarel.apm.plugin.coapcalifornium.server.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultVersionAggregator;
import com.rendarel.apm.plugin.coapcalifornium.client.collector.CoapStatusInfoAggregator;
import com.rendarel.apm.plugin.coapcalifornium.server.stats.CoapClusterStats;
import com.rendarel.apm.plugin.coapcalifornium.stats.CoapStats;

import java.util.Map;

import org.eclipse.californium.core.coap.CoAP;

public class CoapServerCollector extends Collector {

    public static final CoapServerCollector INSTANCE = new CoapServerCollector();

    private static final CoapServerAggregator COAP_SERVER_AGGREGATOR = new CoapServerAggregator();
    private static final CoapStatusInfoAggregator COAP_STATUS_INFO_AGGREGATOR = new CoapStatusInfoAggregator();
    private static final CoapClusterAggregator COAP_CLUSTER_AGGREGATOR = new CoapClusterAggregator();
    private static final DefaultVersionAggregator VERSION_AGGREGATOR = new DefaultVersionAggregator();

    static {
        INSTANCE.addModelAggregator(COAP_SERVER_AGGREGATOR);
        INSTANCE.addModelAggregator(COAP_STATUS_INFO_AGGREGATOR);
        INSTANCE.addModelAggregator(COAP_CLUSTER_AGGREGATOR);
        INSTANCE.addModelAggregator(VERSION_AGGREGATOR);
        INSTANCE.register();
    }

    /**
     * Called from DeliverRequestInterceptor's constructor with the version read from the jar that
     * holds CoapServer.
     */
    public static void setVersion(String version) {
        VERSION_AGGREGATOR.setVersion(version);
    }

    @Override
    public void parseParameter(Map<String, String> parameter) {
        // do nothing
    }

    @Override
    public String getCollectorName() {
        return "CoapServer";
    }

    /**
     * Returns null when the URL aggregator is off or has no stats for the key, and the cluster
     * aggregator then adds nothing.
     */
    public static Map<String, Object> onStart(String url, String methodType, String requestType, String envId) {
        Map<String, Object> collectorContext = null;
        collectorContext = COAP_SERVER_AGGREGATOR.onStart(url, methodType, requestType);
        COAP_CLUSTER_AGGREGATOR.onStart(collectorContext, envId);
        return collectorContext;
    }

    public static void onError(CoapStats coapStats, CoapClusterStats coapClusterStats, CoAP.ResponseCode responseCode, String traceId) {
        COAP_SERVER_AGGREGATOR.onError(coapStats, traceId);
        COAP_CLUSTER_AGGREGATOR.onError(coapClusterStats, responseCode);
    }

    public static void onFinally(CoapStats coapStats, CoapClusterStats coapClusterStats, Long startTime, String traceId) {
        COAP_SERVER_AGGREGATOR.onFinally(coapStats, startTime, traceId);
        COAP_CLUSTER_AGGREGATOR.onFinally(coapClusterStats, startTime);
    }

    public static void onStatusInfo(String url, String statusInfo) {
        COAP_STATUS_INFO_AGGREGATOR.onStatusInfo(url, statusInfo);
    }
}
