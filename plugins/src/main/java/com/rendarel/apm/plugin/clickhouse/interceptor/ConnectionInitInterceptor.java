/*
 * Tags each new ClickHouse connection with a resource id and tells the collector it was created.
 * onStart reads the connection's captured properties, builds a database name from host, port and
 * database, and registers it to get an id. It saves that id, and any cluster URLs left in the
 * thread-local by BalancedGetConnectionInterceptor, in the connection's attribute map, where the
 * close and statement interceptors read them. While collection is enabled it also sets the exclude
 * flag for the duration of init, and onFinally clears it.
 */
package com.rendarel.apm.plugin.clickhouse.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.ExcludePluginLocal;
import com.rendarel.apm.bootstrap.plugin.sql.Helper;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.clickhouse.ClickHouseContext;
import com.rendarel.apm.plugin.clickhouse.collector.ClickHouseCollector;

import ru.yandex.clickhouse.ClickHouseConnectionImpl;
import ru.yandex.clickhouse.settings.ClickHouseProperties;

/**
 * 连接到clickhouse
 * 
 */
public class ConnectionInitInterceptor implements Interceptor {
    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            ClickHouseConnectionImpl connectionImpl = (ClickHouseConnectionImpl) object;
            // Index 0 is the "properties" field, the only entry in
            // ClickHouseConnectionImplListener.getFields.
            ClickHouseProperties properties = (ClickHouseProperties)((AttributeAccess) connectionImpl).getLopsFileds()[0];
            String dbName = Helper.getDbName(properties.getHost(), properties.getPort(),
                    properties.getDatabase());
            // Connections to the same host, port and database produce the same name passed to
            // registerResource.
            Integer dbId = Helper.CONNECTION_TARGET_MAP.registerResource(dbName);

            TransformAccessUtils.saveToLopsAttributeMap(object, "id", dbId);
            ClickHouseCollector.onConnectionCreated(dbId);

            // 设置连接中的clusterUrls
            String clusterUrls = ClickHouseContext.clusterUrlsLocal.get();
            // The URLs are present only when this connection was opened through a balanced data
            // source on this thread; otherwise the "urls" key stays absent.
            if (clusterUrls != null) {
                TransformAccessUtils.saveToLopsAttributeMap(object, "urls", clusterUrls);
            }

            if (ClickHouseCollector.INSTANCE.isEnable()) {
                // Marks the thread so that code checking ExcludePluginLocal treats calls made
                // inside init as excluded.
                ExcludePluginLocal.EXCLUDE_PLUGIN_FLAG.set(Boolean.TRUE);
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable throwable, String className,
            String methodName) {

    }

    @Override
    public void onFinally(Object object, Object[] args, Object ret, String className,
            String methodName) {
        try {
            // Removed whether or not it was set, so the flag does not outlive the intercepted
            // call.
            ExcludePluginLocal.EXCLUDE_PLUGIN_FLAG.remove();
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }
}
