/*
 * Wraps the client's request-sending method to time each HTTP request, count its status code or
 * failure, and mark the thread so the generic httpclient plugin skips the same request. onStart
 * builds the host and URL from the request and starts the statistics. onError counts failures.
 * onFinally reports the status and ends the call, which also clears the thread state. Calls
 * without a request argument are skipped at both start and end.
 */
package com.rendarel.apm.plugin.obsclient.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.ExcludePluginLocal;
import com.rendarel.apm.plugin.obsclient.collector.ObsClientCollector;

import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class RestStorageInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            if (ObsClientCollector.INSTANCE.isEnable()) {
                // Without a Request, nothing is started, and onFinally skips the call for the same
                // reason.
                if (args[0] == null || !(args[0] instanceof Request)) {
                    return new Object[0];
                }

                Request request = (Request) args[0];
                // The third parameter of the intercepted method is used as the bucket name to
                // strip from the host.
                String bucketName = (String) args[2];

                HttpUrl httpUrl = request.url();

                // The encoded path segments serve as the object keys the collector replaces with a
                // placeholder.
                List<String> pathSegments = httpUrl.encodedPathSegments();

                String hostUri = httpUrl.scheme() + "://" + httpUrl.host() + ":" + httpUrl.port();

                ObsClientCollector.onStart(hostUri, httpUrl.toString(), request.method(), bucketName,
                    pathSegments);

                // Removed again in the aggregator's clearThreadLocal, which onFinally reaches.
                ExcludePluginLocal.EXCLUDE_PLUGIN_FLAG.set(true); // 标示httpclient不需要统计
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
        try {
            if (ObsClientCollector.INSTANCE.isEnable()) {
                ObsClientCollector.onThrowable(e);
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {
            if (ObsClientCollector.INSTANCE.isEnable()) {

                // Uses the same check as onStart, so a call that onStart skipped is not ended
                // either.
                if (args[0] == null || !(args[0] instanceof Request)) {
                    return;
                }

                // Without a Response (the request failed, which onError counted) no status code
                // exists; onFinally still ends the call and clears the thread-local state, the
                // exclude flag included.
                if (result instanceof Response) {
                    Request request = (Request) args[0];
                    String requestUri = request.url().toString();
                    Response response = (Response) result;
                    int code = response.code();
                    // The status is counted before onFinally, which clears the call the error
                    // count applies to.
                    ObsClientCollector.onStatusCode(requestUri, code);
                    ObsClientCollector.onFinally(code);
                } else {
                    // Code 0 is below 400, so a call without a response adds no URL overall error,
                    // even though onError may have counted its exception.
                    ObsClientCollector.onFinally(0);
                }
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }
}
