/*
 * Reports the end of a ClickHouse connection to the collector when close is called on it. The id
 * saved on the connection at init is read back from its attribute map and passed to
 * ClickHouseCollector.onConnectionDestroyed; onError and onFinally do nothing.
 */
package com.rendarel.apm.plugin.clickhouse.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.clickhouse.collector.ClickHouseCollector;

import ru.yandex.clickhouse.ClickHouseConnectionImpl;

/**
 * 关闭连接
 * 
 */
public class ConnectionCloseInterceptor implements Interceptor {
    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            ClickHouseConnectionImpl connection = (ClickHouseConnectionImpl) object;
            // Checking isClosed first means a second close on an already closed connection is not
            // reported again.
            if (!connection.isClosed()) {
                Integer id = (Integer) TransformAccessUtils.getFromLopsAttributeMap(object, "id");
                // The id is null when the connection was never tagged at init, for example if init
                // failed, and then nothing is reported.
                if (id != null) {
                    ClickHouseCollector.onConnectionDestroyed(id);
                }
            }
        } catch (Exception clickhouseConnCloseException) {
            LogFactory.getLogger().log(Level.SEVERE, "", clickhouseConnCloseException);
        }
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable throwable,
            String className, String methodName) {

    }

    @Override
    public void onFinally(Object object, Object[] args, Object ret, String className,
            String methodName) {

    }
}
