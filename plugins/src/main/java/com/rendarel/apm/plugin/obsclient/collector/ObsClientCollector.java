/*
 * Turns each object storage request into per-URL statistics, exception and status-code counts,
 * overall URL timing and a transaction record. One shared instance owns four aggregators and
 * registers them once in its static block. The interceptors call its static hooks on the request
 * thread. onStart must run first, because it puts the normalized URL's stats and start time into
 * the invocation aggregator's thread-local state. onStatusCode, onThrowable and onFinally then
 * read that state, and onFinally clears it after recording.
 */
package com.rendarel.apm.plugin.obsclient.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.plugin.common.DefaultExceptionAggregator;
import com.rendarel.apm.bootstrap.plugin.common.DefaultStatusCodeAggregator;
import com.rendarel.apm.bootstrap.plugin.common.url.UrlOverallAggregator;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;
import com.rendarel.apm.plugin.obsclient.CollectorNames;

import java.util.List;
import java.util.Map;

public class ObsClientCollector extends Collector {

    public static final ObsClientCollector INSTANCE = new ObsClientCollector();

    private static final ObsClientInvocationAggregator OBS_CLIENT_INVOCATION_AGGREGATOR = new ObsClientInvocationAggregator();

    private static final DefaultExceptionAggregator EXCEPTION_AGGREGATOR = new DefaultExceptionAggregator();

    private static final DefaultStatusCodeAggregator STATUS_CODE_AGGREGATOR = new DefaultStatusCodeAggregator();

    private static final UrlOverallAggregator URL_OVERALL_AGGREGATOR = new UrlOverallAggregator();

    /**
     * Placeholder put in place of every object key in the path, so requests for different objects
     * of the same shape land in one statistics row.
     */
    private static final String KEY_FORMAT = "{key}";
    
    private static final int EXPECTED_ERROR_CODE = 400;

    static {
        // Aggregators are added before register() so the instance is registered with all four in
        // place.
        INSTANCE.addModelAggregator(OBS_CLIENT_INVOCATION_AGGREGATOR);
        INSTANCE.addModelAggregator(EXCEPTION_AGGREGATOR);
        INSTANCE.addModelAggregator(STATUS_CODE_AGGREGATOR);
        INSTANCE.addModelAggregator(URL_OVERALL_AGGREGATOR);
        INSTANCE.register();
    }

    public static void onStart(String hostUri, String requestUri, String method, String bucketName,
        List<String> objectKey) {
        String targetUrl = getTargetUrl(requestUri);
        if (null != bucketName && !"".equals(bucketName.trim())) {
            hostUri = hostUri.replace(bucketName + ".", "");
        }
        // the keys are replaced in the path only, not in the scheme, host and port before it
        int scheme = targetUrl.indexOf("://");
        int pathStart = scheme < 0 ? 0 : targetUrl.indexOf('/', scheme + 3);
        pathStart = pathStart < 0 ? targetUrl.length() : pathStart;
        String path = targetUrl.substring(pathStart);
        for (String key : objectKey) {
            if (null != key && !"".equals(key.trim())) {
                // Replaces every occurrence of the key as a substring anywhere in the path, not
                // just a whole segment.
                path = path.replace(key, KEY_FORMAT);
            }
        }
        targetUrl = targetUrl.substring(0, pathStart) + path;
        OBS_CLIENT_INVOCATION_AGGREGATOR.onStart(hostUri, targetUrl, method);
    }

    private static String getTargetUrl(String requestUri) {
        int i;
        // Cuts the query string, so "a/b?x=1" gives "a/b". A '?' at index 0 or no '?' at all
        // leaves the string unchanged.
        return (i = requestUri.indexOf('?')) <= 0 ? requestUri : requestUri.substring(0, i);
    }

    public static void onStatusCode(String url, int code) {
        STATUS_CODE_AGGREGATOR.onStatusCode(url, code);
        // Any status of 400 or above is counted as an error on the call in progress.
        if (code >= 400) {
            OBS_CLIENT_INVOCATION_AGGREGATOR.onError();
        }
    }

    public static void onThrowable(Throwable t) {
        // The exception is counted only when a call was started on this thread, so it does not
        // appear without a matching invocation.
        boolean flag = OBS_CLIENT_INVOCATION_AGGREGATOR.onThrowable(t);
        if (flag) {
            EXCEPTION_AGGREGATOR.onThrowable(t);
        }
    }

    public static void onFinally(int code) {
        // Code 0, which the request interceptor passes when there is no response, is not treated
        // as an error here.
        boolean urlHasError = (code >= EXPECTED_ERROR_CODE);
        long timeUsed = OBS_CLIENT_INVOCATION_AGGREGATOR.onFinally();
        // timeUsed is 0 when no start time was recorded, so overall URL timing is skipped for such
        // calls.
        if (timeUsed > 0L && URL_OVERALL_AGGREGATOR.isEnable()) {
            URL_OVERALL_AGGREGATOR.onTotal(timeUsed);
            if (urlHasError) {
                URL_OVERALL_AGGREGATOR.onError();
            }
        }
        // Runs even when timeUsed is 0, and reads the host before the thread-local state is
        // cleared below.
        TransactionCollector.collect(timeUsed, urlHasError,
            String.valueOf(IdentityConfigManager.getEnvId()), OBS_CLIENT_INVOCATION_AGGREGATOR.getHost(),
            TransactionCollector.getTxName(), CollectorNames.OBS_CLIENT);
        // Must stay last, because the lines above read the thread-local state that this call
        // removes.
        OBS_CLIENT_INVOCATION_AGGREGATOR.clearThreadLocal();
    }

    @Override
    public void parseParameter(Map<String, String> parameters) {
    }

    @Override
    public String getCollectorName() {
        return CollectorNames.OBS_CLIENT;
    }

}
