/*
 * Times other intercepted Druid methods. onStart opens a span, and onError passes the failure only
 * to ConnectionPoolUtils. onFinally closes the span and sends it only if it has children, reached
 * the collector's time-span threshold, or had an error. Unlike GetConnectionInterceptor, it adds
 * no pool-count tags and does not notify DruidCollector's aggregators.
 */
package com.rendarel.apm.plugin.druid.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.connectionpool.ConnectionPoolUtils;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.druid.collector.DruidCollector;

public class TimeSpanInterceptor implements Interceptor {

	@Override
	public Object[] onStart(Object object, Object[] args, String className, String methodName) {
		try {
			if (DruidCollector.INSTANCE.isEnable()) {
				TraceCollector.onStart(className, methodName, "Druid");
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
		return new Object[0];
	}

	@Override
	public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
		try {
			if (DruidCollector.INSTANCE.isEnable()) {
				// DruidCollector.onThrowable is not called here, so errors in these methods do not
				// reach the exception aggregator.
				ConnectionPoolUtils.setErrorMsg(e);
			}
		} catch (Exception ex) {
			LogFactory.getLogger().log(Level.SEVERE, "", ex);
		}
	}

	@Override
	public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
		try {
			if (DruidCollector.INSTANCE.isEnable()) {
				SpanEvent spanEvent = TraceCollector.onFinally(false);
				// Same send filter as in GetConnectionInterceptor: a quick span with no children
				// and no error is closed but not sent.
				if (spanEvent != null
						&& (spanEvent.getChildrenEventCount() > 0
								|| spanEvent.getTimeUsed() >= DruidCollector.INSTANCE.getTimeSpanThreshold() || spanEvent
								.getHasError())) {
					TraceCollector.sendSpanEvent(spanEvent);
				}
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
	}

}
