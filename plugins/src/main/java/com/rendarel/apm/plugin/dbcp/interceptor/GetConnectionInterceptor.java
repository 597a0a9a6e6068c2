/*
 * Times each intercepted connection request on a BasicDataSource and reports it as a trace span,
 * with pool counts if configured. onStart stores the active and idle counts seen before the call
 * in the collector, passes the URL on and opens a span. onFinally closes the span and decides
 * whether to send it; when pool info is enabled it tags the span with the counts from before and
 * after the call. The constructor records the DBCP jar version once for each interceptor instance.
 */
package com.rendarel.apm.plugin.dbcp.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.connectionpool.ConnectionPoolUtils;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.dbcp.collector.DbcpCollector;

import org.apache.commons.dbcp2.BasicDataSource;

public class GetConnectionInterceptor implements Interceptor{
	
	public GetConnectionInterceptor(){
		DbcpCollector.setDriverVersion(Util.getJarVersionFromProtectionDomain(BasicDataSource.class.getProtectionDomain()));
	}
	
	private static final String DBCP_BEFORE_GET_CONNECTION = "beforeGetConnection";
	private static final String DBCP_AFTER_GET_CONNECTION = "AfterGetConnection";
	private static final String ACTIVE_COUNT = "activeCount";
	private static final String POOLING_COUNT = "poolingCount";
	
	public Object[] onStart(Object object, Object[] args, String className, String methodName) {
		try {
			if (DbcpCollector.INSTANCE.isEnable()) {
				BasicDataSource dataSource = (BasicDataSource)object;
				// These counts are taken before the pool hands out a connection, so they become
				// the before values in onFinally.
				int activeCount = dataSource.getNumActive();
				int poolingCount = dataSource.getNumIdle();
				DbcpCollector.INSTANCE.setActiveCount(activeCount);
				DbcpCollector.INSTANCE.setPoolingCount(poolingCount);
				DbcpCollector.onStart(dataSource);
				TraceCollector.onStart(className, methodName, "DBCP");
			}
		} catch (Exception e1) {
			LogFactory.getLogger().log(Level.SEVERE, "", e1);
		}
		
		return new Object[0];
	}

	public void onError(Object object, Object[] args, Throwable t, String className, String methodName) {
		try {
			if (DbcpCollector.INSTANCE.isEnable()) {
				DbcpCollector.onThrowable(t);
				ConnectionPoolUtils.setErrorMsg(t);
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
	}
	
	public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
		try {
			if (DbcpCollector.INSTANCE.isEnable()) {
				DbcpCollector.onFinally();
				
				SpanEvent spanEvent = TraceCollector.onFinally(false);
				// The span is sent below with sendSpanEvent only if it has child events, took at
				// least the configured threshold, or carries an error; otherwise this code does
				// not send it.
				if (spanEvent != null && (spanEvent.getChildrenEventCount()>0 || spanEvent.getTimeUsed() >= DbcpCollector.INSTANCE.getTimeSpanThreshold() || spanEvent.getHasError())) {
					if (DbcpCollector.INSTANCE.isGetPoolInfo()) {
						Integer activeCountBefore = DbcpCollector.INSTANCE.getActiveCount();
						Integer poolingCountBefore = DbcpCollector.INSTANCE.getPoolingCount();
						// clearCounts runs right after the read and before the null check, so it
						// runs whether or not both counts are present.
						DbcpCollector.INSTANCE.clearCounts();
						if (activeCountBefore != null && poolingCountBefore != null) {
							BasicDataSource dataSource = (BasicDataSource)object;
							int activeCountAfter = dataSource.getNumActive();
							int poolingCountAfter = dataSource.getNumIdle();
							// Example: 3 active and 2 idle before, and 4 active and 1 idle after,
							// give beforeGetConnection = "activeCount: 3\npoolingCount: 2" and
							// AfterGetConnection = "activeCount: 4\npoolingCount: 1".
							String dbcpBeforeContext = new StringBuilder()
								.append(ACTIVE_COUNT).append(": ").append(activeCountBefore).append("\n")
								.append(POOLING_COUNT).append(": ").append(poolingCountBefore).toString();
							String dbcpAfterContext = new StringBuilder()
								.append(ACTIVE_COUNT).append(": ").append(activeCountAfter).append("\n")
								.append(POOLING_COUNT).append(": ").append(poolingCountAfter).toString();
							spanEvent.addTag(DBCP_BEFORE_GET_CONNECTION, dbcpBeforeContext);
							spanEvent.addTag(DBCP_AFTER_GET_CONNECTION, dbcpAfterContext);
						}
					}
					TraceCollector.sendSpanEvent(spanEvent);
				}
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
	}
}
