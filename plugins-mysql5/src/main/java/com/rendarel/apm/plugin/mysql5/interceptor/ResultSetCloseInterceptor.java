/*
 * Sends a result set's buffered row data when the result set is closed. This happens only when the
 * collector is enabled and body detail is configured. The span event and rows come from the
 * ResultSetAttribute kept in the result set's attribute slot. The slot is then cleared.
 */
package com.rendarel.apm.plugin.mysql5.interceptor;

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
	public Object[] onStart(Object target, Object[] arguments, String className, String methodName) {
		return new Object[0];
	}

	@Override
	public void onError(Object target, Object[] arguments, Throwable e, String className, String methodName) {
	}

	@Override
	public void onFinally(Object target, Object[] arguments, Object result, String className, String methodName) {
		try {
			if (MysqlCollector.INSTANCE.isEnable()) {
				// Without body detail, nothing is read from the slot and nothing is sent.
				if (target instanceof TransformAccess && MysqlCollector.CONFIG.isBodyDetail()) {
					// Null when no attribute was stored, or when a previous close has already
					// cleared it.
					ResultSetAttribute resultSetAttribute = (ResultSetAttribute) ((TransformAccess) target).getLopsAttribute();
					if (resultSetAttribute != null) {
						SpanEvent spanEvent = resultSetAttribute.getSpanEvent();
						List<String[]> data = resultSetAttribute.getResultData();
						spanEvent.addMysqlResultTag("mysqlResult", data);
						// After sending, the slot is set to null, so closing the same result set
						// again does not send the event twice.
						TraceCollector.sendSpanEvent(spanEvent);
						((TransformAccess) target).setLopsAttribute(null);
					}
				}
			}
		} catch (Exception ex) {
			LogFactory.getLogger().log(Level.SEVERE, "", ex);
		}
	}

}
