/*
 * Captures the full list of ClickHouse node addresses from a balanced data source when a
 * connection is requested, and holds it in a thread-local for the length of that call. onStart
 * reads the data source's URL list, cuts each entry down to its host part and stores the joined
 * string in ClickHouseContext.clusterUrlsLocal. onFinally removes it. Between the two, connection
 * setup on the same thread (ConnectionInitInterceptor) can pick the value up.
 */
package com.rendarel.apm.plugin.clickhouse.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.clickhouse.ClickHouseContext;

import java.util.List;

import ru.yandex.clickhouse.BalancedClickhouseDataSource;

/**
 * 连接到clickhouse
 * 
 */
public class BalancedGetConnectionInterceptor implements Interceptor {
    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        // 获取clickhouse的地址
        try {
            // The cast assumes this interceptor is attached only to BalancedClickhouseDataSource
            // methods; any failure is logged and getConnection proceeds with no stored value.
            BalancedClickhouseDataSource dataSource = (BalancedClickhouseDataSource) object;
            String allUrls = convertUrlListToString(dataSource.getAllClickhouseUrls());

            // Set before the intercepted getConnection body runs, so connection init on this
            // thread sees it.
            ClickHouseContext.clusterUrlsLocal.set(allUrls);
        } catch (Exception getConnException) {
            LogFactory.getLogger().log(Level.SEVERE, "", getConnException);
        }
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable throwable,
            String className, String methodName) {

    }

    @Override
    public void onFinally(Object object, Object[] args, Object ret,
            String className, String methodName) {
        try {
            // Removing here keeps the value from leaking into later, unrelated calls on a reused
            // thread.
            ClickHouseContext.clusterUrlsLocal.remove();
        } catch (Exception getConnException) {
            LogFactory.getLogger().log(Level.SEVERE, "", getConnException);
        }
    }

    private String convertUrlListToString(List<String> urls) {
        StringBuilder sb = new StringBuilder();
        for (String url : urls) {
            String trimmedUrl = trimmedUrl(url);
            if (sb.length() == 0) {
                sb.append(trimmedUrl);
            } else {
                sb.append(",").append(trimmedUrl);
            }
        }

        return "ClickHouse:" + sb.toString();
    }

    private String trimmedUrl(String url) {
        int prefixIndex = url.indexOf("jdbc:clickhouse://");
        if (prefixIndex != -1) {
            url = url.substring(prefixIndex + 18);
        }
        int suffixIndex = url.indexOf("?");
        if (suffixIndex != -1) {
            url = url.substring(0, suffixIndex);
        }

        return url;
    }
}
