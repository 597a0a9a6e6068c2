/*
 * Wraps intercepted DBCP methods in a plain trace span with no pool counts. onStart opens the
 * span. onError records only the error message, while the other two interceptors also pass the
 * throwable to the collector. onFinally sends the span under the same filter as connection
 * requests (child events, threshold or error) and adds a Status tag for createConnection.
 */
package com.rendarel.apm.plugin.dbcp.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.connectionpool.ConnectionPoolUtils;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.dbcp.collector.DbcpCollector;

public class TimeSpanInterceptor implements Interceptor{

	public Object[] onStart(Object object, Object[] args, String className, String methodName) {
		try {
			if (DbcpCollector.INSTANCE.isEnable()) {
				TraceCollector.onStart(className, methodName, "DBCP");
			}
		} catch (Exception e1) {
			LogFactory.getLogger().log(Level.SEVERE, "TimeSpanInterceptor onStart", e1);
		}
		
		return new Object[0];
	}
	
	public void onError(Object object, Object[] args, Throwable t, String className, String methodName) {
		try {
			if (DbcpCollector.INSTANCE.isEnable()) {
				ConnectionPoolUtils.setErrorMsg(t);
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "TimeSpanInterceptor onError", e);
		}
	}

	public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
		try {
			if (DbcpCollector.INSTANCE.isEnable()) {
				SpanEvent spanEvent = TraceCollector.onFinally(false);
				// The threshold comparison uses >=, so a span that takes exactly the threshold
				// time is still sent.
				if (spanEvent != null && (spanEvent.getChildrenEventCount()>0 || spanEvent.getTimeUsed() >= DbcpCollector.INSTANCE.getTimeSpanThreshold() || spanEvent.getHasError())) {
					// For createConnection, a null result is reported as Failed, anything else as
					// Successful.
					if (methodName.equals("createConnection")) {
						String msg = result!=null?"Successful":"Failed";
						spanEvent.addTag("Status", msg);
					}
					TraceCollector.sendSpanEvent(spanEvent);
				}
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
	}
	
}
