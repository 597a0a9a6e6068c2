/*
 * On close of a MySQL result set, sends the span event kept in its ResultSetAttribute, with the
 * collected rows added under the "mysqlResult" tag. Only onFinally does work, and only when the
 * collector is enabled and body detail is configured.
 */
package com.rendarel.apm.plugin.mysql8.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.bootstrap.plugin.sql.collector.ResultSetAttribute;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import java.util.List;

/**
 * 对于查询语句，结果集关闭时上报结果集数据
 * 
 */
public class ResultSetCloseInterceptor implements Interceptor {

    public ResultSetCloseInterceptor() {

    }

    public void onError(Object mysqlObject, Object[] parameters, Throwable object, String className, String methodName) {

    }

    public Object[] onStart(Object mysqlObject, Object[] parameters, String className, String methodName) {
        return new Object[] {};
    }

    public void onFinally(Object object, Object[] parameters, Object result, String className, String methodName) {
        try {
            if (MysqlCollector.INSTANCE.isEnable()) {
                if (object instanceof TransformAccess && MysqlCollector.CONFIG.isBodyDetail()) {
                    // The attribute must be a ResultSetAttribute; any other type throws
                    // ClassCastException here, which is logged. With no attribute, nothing is
                    // sent.
                    ResultSetAttribute attribute = (ResultSetAttribute) ((TransformAccess) object).getLopsAttribute();
                    if (attribute != null) {
                        SpanEvent spanEvent = attribute.getSpanEvent();
                        List<String[]> resultData = attribute.getResultData();
                        spanEvent.addMysqlResultTag("mysqlResult", resultData);
                        // The attribute is cleared after sending, so a second close finds null and
                        // sends nothing more.
                        TraceCollector.sendSpanEvent(spanEvent);
                        ((TransformAccess) object).setLopsAttribute(null);
                    }
                }
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }

    }

}
