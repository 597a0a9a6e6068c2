/*
 * Keeps CoAP server stats per (url, method, requestType) key and runs them through three steps.
 * onStart returns a context map holding the start time and the stats object, and the interceptors
 * later hand those values back to onError and onFinally. When the aggregator is disabled, onStart
 * returns null and the other two do nothing, so callers must cope with a null context.
 */
package com.rendarel.apm.plugin.coapcalifornium.server.collector;

import com.rendarel.apm.bootstrap.plugin.common.url.UrlAggregator;
import com.rendarel.apm.plugin.coapcalifornium.stats.CoapStats;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoapServerAggregator extends UrlAggregator<CoapStats> {

    private static final String URL = "url";
    private static final String METHOD = "method";
    private static final String REQUEST_TYPE = "requestType";

    @Override
    public void parseParameters(Map<String, String> parameter) {
        // do nothing
    }

    /**
     * Aggregator event on start of a Coap request
     * 
     * @param url
     * @param methodType
     * @param requestType
     * @return
     */
    public Map<String, Object> onStart(String url, String methodType, String requestType) {
        if (!isEnable) {
            return null;
        }
        Map<String, Object> collectorContext = new HashMap<String, Object>();
        CoapStats coapStats = getValue(url, methodType, requestType);
        // When getValue gives no stats for the key, the new map is dropped and null is returned,
        // the same as when the aggregator is disabled.
        if (coapStats != null) {
            long startTime = coapStats.onStart();
            collectorContext.put("startTime", startTime);
            collectorContext.put("statsBase", coapStats);
            return collectorContext;
        }
        return null;
    }

    /**
     * Aggregator event when error
     * 
     * @param coapStats
     * @param traceId
     */
    public void onError(CoapStats coapStats, String traceId) {
        if (!isEnable) {
            return;
        }
        if (coapStats != null) {
            coapStats.onError();
            coapStats.setErrorTraceId(traceId);
        }
    }

    /**
     * Aggregator event on finally of a Coap request
     * 
     * @param coapStats
     * @param startTime
     * @param traceId
     */
    public void onFinally(CoapStats coapStats, Long startTime, String traceId) {
        if (!isEnable) {
            return;
        }
        // Both values come from the onStart context, and a missing one skips timing. Elapsed time
        // is endTime minus startTime on the System.nanoTime clock: a start reading of 1,000,000
        // and an end of 6,000,000 give 5,000,000 ns. A true result from CoapStats.onFinally marks
        // the request slow and records its trace id.
        if (coapStats != null && startTime != null) {
            long endTime = System.nanoTime();
            if (coapStats.onFinally(endTime - startTime)) {
                coapStats.setSlowTraceId(traceId);
            }
        }
    }

    @Override
    public String getName() {
        return "detail";
    }

    @Override
    protected Class<CoapStats> getValueType() {
        return CoapStats.class;
    }

    @Override
    protected int primaryKeyLength() {
        // Must equal the number of names returned by primaryKey, which is three.
        return 3;
    }

    @Override
    protected List<String> primaryKey() {
        return Arrays.asList(URL, METHOD, REQUEST_TYPE);
    }

    @Override
    public String getUrlKey() {
        return URL;
    }

}
