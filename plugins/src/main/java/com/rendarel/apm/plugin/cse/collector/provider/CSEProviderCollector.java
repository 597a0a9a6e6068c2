/*
 * Singleton provider-side collector that fans each request out to four aggregators: detail,
 * cluster, URL overall and URL status group. onStart feeds detail and cluster, and onThrowable
 * marks an error in the detail context. onFinally decides whether the status is an error and
 * closes the detail entry. Only if that yields a positive duration does it update the cluster,
 * overall and status-code aggregators. parseParameter keeps the error rules in static fields and
 * the header keys on the instance.
 */
package com.rendarel.apm.plugin.cse.collector.provider;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.url.StatusCodeStats;
import com.rendarel.apm.bootstrap.plugin.common.url.UrlOverallAggregator;
import com.rendarel.apm.bootstrap.plugin.common.url.UrlStatusGroupAggregator;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;
import com.rendarel.apm.plugin.cse.CollectorNames;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * provider端采集；
 * 
 */
public class CSEProviderCollector extends Collector {
    public static final CSEProviderCollector INSTANCE = new CSEProviderCollector();

    private final static CSEProviderDetailAggregator CSE_PROVIDER_DETAIL_AGGREGATOR =
            new CSEProviderDetailAggregator();

    private final static CSEProviderClusterAggregator CSE_PROVIDER_CLUSTER_AGGREGATOR = new CSEProviderClusterAggregator();

    private final static UrlOverallAggregator URL_OVERALL_AGGREGATOR = new UrlOverallAggregator();

    private final static UrlStatusGroupAggregator URL_STATUS_GROUP_AGGREGATOR =
            new UrlStatusGroupAggregator();

    /**
     * Lowest status treated as an error when errorCodes is empty; it is reset to 400 when not
     * configured.
     */
    private static int urlErrorCode = 400;

    /**
     * Explicit error statuses; when non-empty, this set replaces the urlErrorCode threshold
     * entirely.
     */
    private static Set<Integer> errorCodes = new HashSet<Integer>();

    static {
        INSTANCE.addModelAggregator(CSE_PROVIDER_DETAIL_AGGREGATOR);
        INSTANCE.addModelAggregator(CSE_PROVIDER_CLUSTER_AGGREGATOR);
        INSTANCE.addModelAggregator(URL_OVERALL_AGGREGATOR);
        INSTANCE.addModelAggregator(URL_STATUS_GROUP_AGGREGATOR);
        INSTANCE.register();
    }

    @Override
    public String getCollectorName() {
        return CollectorNames.CSE_PROVIDER;
    }

    public static void onStart(String url, String method, String routeId) {
        // A null url skips both aggregators, so no start is recorded and onFinally later gets a
        // zero duration and updates nothing.
        if (url == null) {
            return;
        }
        CSE_PROVIDER_DETAIL_AGGREGATOR.onStart(url, method, routeId);
        CSE_PROVIDER_CLUSTER_AGGREGATOR.onStart(routeId);
    }

    public static void onThrowable(Throwable th) {
        CSE_PROVIDER_DETAIL_AGGREGATOR.onThrowable(th);
    }

    public static boolean onFinally(int code, String routeId, String url, boolean err) {
        boolean hasError = false;
        // Example: with errorCodes {500}, 404 is not an error; with errorCodes empty and
        // urlErrorCode 400, 404 is an error.
        if (errorCodes.size() > 0) {
            if (errorCodes.contains(code)) {
                hasError = true;
            }
        } else if (code >= urlErrorCode) {
            hasError = true;
        }
        // This returns 0 when the detail aggregator is disabled or holds no start, and 0 skips
        // every update below.
        long time = CSE_PROVIDER_DETAIL_AGGREGATOR.onFinally(code, url, hasError, err);
        // 如果CSE_PROVIDER_DETAIL_AGGREGATOR关闭，则关闭URL_OVERALL_AGGREGATOR
        if (time > 0) {
            CSE_PROVIDER_CLUSTER_AGGREGATOR.onFinally(routeId, time, hasError);
            // The overall and status-group aggregators are both gated on the overall aggregator
            // being enabled.
            if (URL_OVERALL_AGGREGATOR.isEnable()) {
                URL_OVERALL_AGGREGATOR.onTotal(time);
                if (hasError) {
                    URL_OVERALL_AGGREGATOR.onError();
                }
                // The counter for this status is incremented, and the URL stored for it is
                // overwritten by the latest one.
                StatusCodeStats statusCodeStats = URL_STATUS_GROUP_AGGREGATOR.onCode(code);
                statusCodeStats.getCount().incrementAndGet();
                statusCodeStats.getUrl().set(url);
            }
        }
        // hasError reflects only the status rules, not the err flag or an earlier onThrowable.
        return hasError;
    }

    public static void clearThreadLocal() {
        CSE_PROVIDER_DETAIL_AGGREGATOR.clearThreadLocal();
    }

    public static Map<String, Object> getThreadLocalMap() {
        return CSE_PROVIDER_DETAIL_AGGREGATOR.getThreadLocalMap();
    }

    public static void setThreadLocalMap(Map<String, Object> map) {
        CSE_PROVIDER_DETAIL_AGGREGATOR.setThreadLocalMap(map);
    }

    @Override
    public void parseParameter(Map<String, String> parameters) {
        // With parameters present, each error setting falls back to its default when absent; with
        // null, only the error rules are reset and headerKeys keeps its value.
        if (parameters != null) {
            Integer urlErrorCode =
                    (Integer) ParameterParseUtil.getParameterValue(parameters, "urlErrorCode",
                            Integer.class);
            if (urlErrorCode != null) {
                CSEProviderCollector.urlErrorCode = urlErrorCode;
            } else {
                CSEProviderCollector.urlErrorCode = 400;
            }

            String[] errorCodes =
                    (String[]) ParameterParseUtil.getParameterValue(parameters, "errorCodes",
                            String[].class);
            Set<Integer> errorCodeSet = new HashSet<Integer>();
            if (errorCodes != null) {
                for (String errorCode : errorCodes) {
                    // Each entry is parsed with Integer.valueOf, so a non-numeric entry throws
                    // NumberFormatException.
                    errorCodeSet.add(Integer.valueOf(errorCode));
                }
            }
            // The new set is filled completely before it replaces the old one.
            CSEProviderCollector.errorCodes = errorCodeSet;

            String[] headerKeys =
                    (String[]) ParameterParseUtil.getParameterValue(parameters, "cseheaderKeys",
                            String[].class);
            setHeaderKeys(headerKeys);
        } else {
            CSEProviderCollector.urlErrorCode = 400;
            CSEProviderCollector.errorCodes = new HashSet<Integer>();
        }
    }

    /**
     * Header names from cseheaderKeys; an empty array when unset.
     */
    private String[] headerKeys = new String[0];

    public String[] getHeaderKeys() {
        return headerKeys;
    }

    public void setHeaderKeys(String[] headerKeys) {

        // Null is replaced with an empty array, so getHeaderKeys returns null in no case.
        if (headerKeys != null) {
            this.headerKeys = headerKeys;
        } else {
            this.headerKeys = new String[0];
        }
    }
}
