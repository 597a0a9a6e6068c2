/*
 * Traces Druid connection fetches and ties pool state to the trace span. onStart saves the active,
 * pooling and waiting-thread counts in DruidCollector, passes it the JDBC URL and opens a span.
 * onError records the throwable. onFinally closes the span and sends it only if it has children,
 * took at least the threshold, or had an error. When pool info is enabled, the span first gets
 * tags showing the counts before and after the fetch. Nothing happens while the collector is
 * disabled, and exceptions are logged, not rethrown.
 */
package com.rendarel.apm.plugin.druid.interceptor;

import com.alibaba.druid.pool.DruidDataSource;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.connectionpool.ConnectionPoolUtils;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.druid.collector.DruidCollector;

public class GetConnectionInterceptor implements Interceptor {

	/**
	 * The two tag keys for the before and after count text.
	 */
	private static final String DRUID_BEFORE_GET_CONNECTION = "beforeGetConnection";
	
	private static final String DRUID_AFTER_GET_CONNECTION = "AfterGetConnection";
	
	private static final String ACTIVE_COUNT = "activeCount";
	
	private static final String POOLING_COUNT = "poolingCount";
	
	private static final String WAIT_THREAD_COUNT = "waitThreadCount";
	
	public GetConnectionInterceptor() {
		// Records the Druid driver version each time an interceptor instance is constructed.
		DruidCollector.setDriverVersion(Util.getJarVersionFromProtectionDomain(DruidDataSource.class.getProtectionDomain()));
	}
	
	
	@Override
	public Object[] onStart(Object object, Object[] args, String className, String methodName) {
		try {
			if (DruidCollector.INSTANCE.isEnable()) {
				// If the intercepted object is not a DruidDataSource, the cast throws. The catch
				// below logs it, and no snapshot or span is started.
				DruidDataSource dataSource = (DruidDataSource) object;
				int activeCount = dataSource.getActiveCount();
				int poolingCount = dataSource.getPoolingCount();
				int waitingThreadCount = dataSource.getWaitThreadCount();
				
				//将数据库池相关信息保存到Druid collector中
				DruidCollector.INSTANCE.setCounts(activeCount, poolingCount, waitingThreadCount);
				
				DruidCollector.onStart(dataSource);
				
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
				DruidCollector.onThrowable(e);
				// The error also goes to ConnectionPoolUtils, as well as to the connection and
				// exception aggregators.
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
				DruidCollector.onFinally();
				
				SpanEvent spanEvent = TraceCollector.onFinally(false);
				// With a threshold of 100, a span with no children and no error is dropped at
				// timeUsed 40. It is sent at timeUsed 100, because the test is >=.
				if (spanEvent != null
						&& (spanEvent.getChildrenEventCount() > 0
								|| spanEvent.getTimeUsed() >= DruidCollector.INSTANCE.getTimeSpanThreshold() || spanEvent
								.getHasError())) {
					if (DruidCollector.INSTANCE.isGetPoolInfo()) {
						// The three counts are read before clearCounts, so each saved snapshot is
						// used at most once. Counts are cleared only on this branch, where the
						// span is sent and pool info is enabled.
						Integer activeCountBefore = DruidCollector.INSTANCE.getActiveCount();
						Integer poolingCountBefore = DruidCollector.INSTANCE.getPoolingCount();
						Integer waitThreadCountBefore = DruidCollector.INSTANCE.getWaitThreadCount();
						//清空保存的数据库池相关信息
						DruidCollector.INSTANCE.clearCounts();
						
						// If any saved count is null, no tags are added, but the span is still
						// sent.
						if (activeCountBefore != null && poolingCountBefore != null && waitThreadCountBefore != null) {
							DruidDataSource dataSource = (DruidDataSource) object;
							// The "after" counts are read from the same data source when onFinally
							// runs.
							int activeCountAfter = dataSource.getActiveCount();
							int poolingCountAfter = dataSource.getPoolingCount();
							int waitThreadCountAfter = dataSource.getWaitThreadCount();
							// Produces three lines, for example "activeCount: 3", "poolingCount:
							// 5" and "waitThreadCount: 0", joined by newlines.
							String druidBeforeContext = new StringBuilder()
														.append(ACTIVE_COUNT)
														.append(": ")
														.append(activeCountBefore)
														.append("\n")
														.append(POOLING_COUNT)
														.append(": ")
														.append(poolingCountBefore)
														.append("\n")
														.append(WAIT_THREAD_COUNT)
														.append(": ")
														.append(waitThreadCountBefore)
														.toString();
							
							String druidAfterContext = new StringBuilder()
														.append(ACTIVE_COUNT)
														.append(": ")
														.append(activeCountAfter)
														.append("\n")
														.append(POOLING_COUNT)
														.append(": ")
														.append(poolingCountAfter)
														.append("\n")
														.append(WAIT_THREAD_COUNT)
														.append(": ")
														.append(waitThreadCountAfter)
														.toString();
							
							// 添加到标签关联中
							spanEvent.addTag(DRUID_BEFORE_GET_CONNECTION, druidBeforeContext);

							spanEvent.addTag(DRUID_AFTER_GET_CONNECTION, druidAfterContext);
						}
					}
					// Sent whenever the filter above passes, whether or not pool info is enabled.
					TraceCollector.sendSpanEvent(spanEvent);
				} 
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
	}

}
