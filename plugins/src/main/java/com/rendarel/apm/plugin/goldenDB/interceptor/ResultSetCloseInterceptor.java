/*
 * Runs after ResultSetImpl.close when MysqlCollector is enabled and configured for body detail. It
 * takes the ResultSetAttribute stored on the result set, adds its collected row data to the
 * attached span event under the "mysqlResult" key, and sends the event. The attribute is then
 * cleared, so a second close sends nothing. onStart and onError do nothing.
 */
package com.rendarel.apm.plugin.goldenDB.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.bootstrap.plugin.sql.collector.ResultSetAttribute;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import java.util.List;

public class ResultSetCloseInterceptor implements Interceptor {


    @Override
    public Object[] onStart(Object mysqlObject, Object[] args, String className, String methodName) {

        return new Object[0];
    }

    @Override
    public void onError(Object mysqlObject, Object[] args, Throwable th, String className,
                        String methodName) {

    }


    @Override
    public void onFinally(Object mysqlObject, Object[] args, Object th, String className,
                          String methodName) {
        try {
            if (MysqlCollector.INSTANCE.isEnable()
                        && mysqlObject instanceof TransformAccess && MysqlCollector.CONFIG.isBodyDetail()) {
                    // The attribute is cast straight to ResultSetAttribute; any other stored type
                    // throws a ClassCastException, which is only logged.
                    ResultSetAttribute resultSetAttribute = (ResultSetAttribute) ((TransformAccess) mysqlObject).getLopsAttribute();
                    if (resultSetAttribute != null) {
                        SpanEvent spanEvent = resultSetAttribute.getSpanEvent();
                        List<String[]> mysqlBytes = resultSetAttribute.getResultData();
                        spanEvent.addMysqlResultTag("mysqlResult", mysqlBytes);
                        TraceCollector.sendSpanEvent(spanEvent);
                        ((TransformAccess) mysqlObject).setLopsAttribute(null);
                    }
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }
}
