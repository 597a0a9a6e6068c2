/*
 * Static entry points that HTTP client instrumentation calls around each request, feeding four
 * aggregators registered on one singleton. A call goes through onStart or onStartAsync, then
 * onThrowable and onStatusCode or their Async forms, then onResponseClose or onResponseCloseAsync.
 * The synchronous path relies on InvocationAggregator's per-thread state, and the async path
 * relies on the Map returned at start. getTargetUrl turns a request URI into the key under which
 * its invocations are counted. Status codes at or above 400 count as invocation errors.
 */
package com.rendarel.apm.bootstrap.plugin.httpclient.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultExceptionAggregator;
import com.rendarel.apm.bootstrap.plugin.common.DefaultStatusCodeAggregator;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;

import java.util.HashMap;
import java.util.Map;

public class HttpClientCollector extends Collector {

    /**
     * Created before the static block below runs, which attaches the four aggregators and
     * registers the instance.
     */
    public static final HttpClientCollector INSTANCE = new HttpClientCollector();
    private static final InvocationAggregator INVOCATION_AGGREGATOR = new InvocationAggregator();
    private static final HostAggregator HOST_AGGREGATOR = new HostAggregator();
    private static final DefaultExceptionAggregator EXCEPTION_AGGREGATOR = new DefaultExceptionAggregator();

    private static final DefaultStatusCodeAggregator STATUS_CODE_AGGREGATOR = new DefaultStatusCodeAggregator();

    private static volatile int expectedErrorCode = 400;
    private volatile boolean isNeedGetBody;
    private volatile int maxBodyLength = 1024;

    static {
        INSTANCE.addModelAggregator(INVOCATION_AGGREGATOR);
        INSTANCE.addModelAggregator(HOST_AGGREGATOR);
        INSTANCE.addModelAggregator(EXCEPTION_AGGREGATOR);
        INSTANCE.addModelAggregator(STATUS_CODE_AGGREGATOR);
        INSTANCE.register();
    }

    public static String onStart(String hostUri, String requestUri, String method, String client) {
        String targetUrl = getTargetUrl(requestUri);

        if (targetUrl != null) {
            INVOCATION_AGGREGATOR.onStart(hostUri, targetUrl, method, client);
        }

        return targetUrl;
    }

    /**
     * With no target URL an empty map is returned, so the invocation hooks later find no stats in
     * it.
     */
    public static Map<String, Object> onStartAsync(String hostUri, String requestUri, String method, String client) {
        String targetUrl = getTargetUrl(requestUri);

        if (targetUrl != null) {
            return INVOCATION_AGGREGATOR.onStartAsync(hostUri, targetUrl, method, client);
        }
        return new HashMap<String, Object>();
    }

    /**
     * The exception aggregator is fed only when a synchronous call is in progress on this thread.
     */
    public static void onThrowable(Throwable t) {
        boolean flag = INVOCATION_AGGREGATOR.onThrowable(t);
        if (flag) {
            EXCEPTION_AGGREGATOR.onThrowable(t);
        }
    }

    public static void onThrowableAsync(Throwable t, Map<String, Object> map, String traceId) {
        boolean flag = INVOCATION_AGGREGATOR.onThrowableAsync(t, map, traceId);
        if (flag) {
            EXCEPTION_AGGREGATOR.onThrowable(t);
        }
    }

    /**
     * Every status code is counted. With the threshold at 400, code 404 also marks the current
     * call as failed, and code 302 does not.
     */
    public static void onStatusCode(String url, int code) {
        STATUS_CODE_AGGREGATOR.onStatusCode(url, code);
        if (code >= expectedErrorCode)
            INVOCATION_AGGREGATOR.onError();
    }

    public static void onStatusCodeAsync(String url, int code, Map<String, Object> map, String traceId) {
        STATUS_CODE_AGGREGATOR.onStatusCode(url, code);
        if (code >= expectedErrorCode)
            INVOCATION_AGGREGATOR.onErrorAsync(map, traceId);
    }

    /**
     * Falls back to the host from onStart when no envId is given. The host aggregator must run
     * before InvocationAggregator.onResponseClose, which removes the start time and error flag
     * this step reads.
     */
    public static void onResponseClose(String envId) {
        if (envId == null) {
            envId = INVOCATION_AGGREGATOR.getHost();
        }
        if (envId != null) {
            HOST_AGGREGATOR.onResponseClose(envId, INVOCATION_AGGREGATOR.getStartTime(), INVOCATION_AGGREGATOR.getError(),
                    INVOCATION_AGGREGATOR.getHost());
        }
        INVOCATION_AGGREGATOR.onResponseClose(envId);
    }

    /**
     * Drops this thread's pending call state without recording it.
     */
    public static void clear() {
        INVOCATION_AGGREGATOR.clearThreadLocal();
    }

    /**
     * Everything comes from the start map: the host stands in for a missing envId, and a missing
     * error flag counts as success.
     */
    public static void onResponseCloseAsync(String envId, Map map, String traceId) {
        if (envId == null) {
            envId = (String) map.get(InvocationAggregator.HOST_KEY);
        }
        Boolean isError = (Boolean) map.get(InvocationAggregator.ERROR_KEY);
        if (isError == null) {
            isError = false;
        }
        HOST_AGGREGATOR.onResponseClose(envId, (Long) map.get(InvocationAggregator.STARTTIME_KEY), isError, (String) map.get(InvocationAggregator.HOST_KEY));
        INVOCATION_AGGREGATOR.onResponseCloseAsync(envId, map, traceId);
    }

    /**
     * Cuts off the query string; a '?' that is absent or at position 0 leaves the URL unchanged.
     * Example: "/a?b=1" gives "/a".
     */
    private static String trimToPrefix(String url) {
        int i = -1;
        return (i = url.indexOf('?')) <= 0 ? url : url.substring(0, i);
    }

    public static String getTargetUrl(String requestUri) {
        requestUri = trimToPrefix(requestUri);

        if (InvocationAggregator.getPatterns() != null) {
            for (UrlPattern urlPattern : InvocationAggregator.getPatterns()) {
                String targetUrl = urlPattern.getTargetUrl(requestUri);
                if (targetUrl != null) {
                    return targetUrl;
                }
            }
        }

        int endIndex = requestUri.indexOf("/", 8);
        if (endIndex > 0) {
            requestUri = requestUri.substring(endIndex);
        }

        return requestUri;
    }

    @Override
    public String getCollectorName() {
        return CollectorNames.COLLECTOR_HTTP_CLIENT;
    }

    /**
     * A null map is treated as empty, so both settings reset to their defaults: body capture off
     * and a limit of 1024. A missing, zero or negative maxBodyLength also reverts to 1024.
     */
    @Override
    public void parseParameter(Map<String, String> parameters) {
        if (parameters == null) {
            parameters = new HashMap<String, String>();
        }
        Boolean isNeedGetBodyNew = ParameterParseUtil.getBoolean(parameters, HttpClientParameterEnum.needBody.name());
        if (isNeedGetBodyNew != null) {
            isNeedGetBody = isNeedGetBodyNew;
        } else {
            isNeedGetBody = false;
        }
        Integer maxBodyLengthNew = ParameterParseUtil.getInteger(parameters, HttpClientParameterEnum.maxBodyLength.name());
        if (maxBodyLengthNew != null && maxBodyLengthNew > 0) {
            maxBodyLength = maxBodyLengthNew;
        } else {
            maxBodyLength = 1024;
        }
    }

    public boolean isNeedGetBody() {
        return isNeedGetBody;
    }

    public int getMaxBodyLength() {
        return maxBodyLength;
    }

}
