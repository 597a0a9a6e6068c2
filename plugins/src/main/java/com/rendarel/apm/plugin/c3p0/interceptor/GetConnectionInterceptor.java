/*
 * Wraps a c3p0 connection fetch. onStart counts the call, opens a C3P0 span and saves the pool's
 * busy, idle and waiting counts in the shared collector. onError records the failure, and
 * onFinally closes the call and the span, sending the span only if it is worth keeping. When the
 * pool-info switch is on, a kept span gets two tags that compare the saved counts with fresh ones
 * read after the fetch. Every hook does nothing while the collector is disabled, and logs its own
 * exceptions rather than rethrowing them.
 */
package com.rendarel.apm.plugin.c3p0.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.connectionpool.ConnectionPoolUtils;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.c3p0.collector.C3P0Collector;
import com.mchange.v2.c3p0.impl.AbstractPoolBackedDataSource;
import com.mchange.v2.c3p0.impl.C3P0PooledConnectionPoolManager;
import com.mchange.v2.c3p0.jboss.C3P0PooledDataSource;

/**
 * Records pool counts around a connection fetch on a c3p0 pool and traces the call as a C3P0 span.
 */
public class GetConnectionInterceptor implements Interceptor {

	private static final String C3P0_BEFORE_GET_CONNECTION = "beforeGetConnection";
	private static final String C3P0_AFTER_GET_CONNECTION = "AfterGetConnection";
	private static final String ACTIVE_COUNT = "activeCount";
	private static final String POOLING_COUNT = "poolingCount";
	private static final String WAIT_THREAD_COUNT = "waitThreadCount";

	public GetConnectionInterceptor() {
		// The driver version is taken from the jar that holds C3P0PooledDataSource, once for each
		// interceptor created.
		C3P0Collector.setDriverVersion(Util.getJarVersionFromProtectionDomain(C3P0PooledDataSource.class.getProtectionDomain()));
	}

	@Override
	public Object[] onStart(Object object, Object[] args, String className, String methodName) {
		try {
			if (C3P0Collector.INSTANCE.isEnable()) {
				// object is the hooked AbstractPoolBackedDataSource (a ComboPooledDataSource or a
				// PoolBackedDataSource) that also implements AttributeAccess, with the pool manager in
				// its first extra field. The call is counted and its span started first, so that
				// onFinally ends the span that this call started.
				AbstractPoolBackedDataSource dataSource = (AbstractPoolBackedDataSource) object;
				C3P0Collector.onStart(dataSource);
				TraceCollector.onStart(className, methodName, "C3P0");
				C3P0PooledConnectionPoolManager manager = (C3P0PooledConnectionPoolManager) ((AttributeAccess) object)
						.getLopsFileds()[0];

				int activeCount;
				int poolingCount;
				int waitingThreadCount;

				// Without a pool manager, zeros are saved, so the later tags still appear and read
				// 0 rather than being skipped.
				if (manager != null) {
					activeCount = dataSource.getNumBusyConnections();
					poolingCount = dataSource.getNumIdleConnections();
					waitingThreadCount = dataSource.getNumThreadsAwaitingCheckoutDefaultUser();
				} else {
					activeCount = 0;
					poolingCount = 0;
					waitingThreadCount = 0;
				}

				// These counts stay in the connection aggregator until onFinally reads and clears
				// them.
				C3P0Collector.INSTANCE.setCounts(activeCount, poolingCount, waitingThreadCount);
			}
		} catch (Exception ex) {
			LogFactory.getLogger().log(Level.SEVERE, "", ex);
		}
		return new Object[0];
	}

	@Override
	public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
		try {
			if (C3P0Collector.INSTANCE.isEnable()) {
				// The throwable is counted by the collector, and its message is also handed to the
				// pool utilities.
				C3P0Collector.onThrowable(e);
				ConnectionPoolUtils.setErrorMsg(e);
			}
		} catch (Exception ex) {
			LogFactory.getLogger().log(Level.SEVERE, "", ex);
		}
	}

	@Override
	public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
		try {
			if (C3P0Collector.INSTANCE.isEnable()) {
				C3P0Collector.onFinally();
				SpanEvent spanEvent = TraceCollector.onFinally(false);
				// A span is kept if it has child events, ended in error, or took at least the
				// threshold. With a threshold of 100, a 40 ms call with no children and no error
				// is dropped, while a 150 ms one is sent.
				if (spanEvent != null
						&& (spanEvent.getChildrenEventCount() > 0 || spanEvent.getTimeUsed() >= C3P0Collector.INSTANCE
								.getTimeSpanThreshold() || spanEvent.getHasError())) {
					if (C3P0Collector.INSTANCE.isGetPoolInfo()) {
						Integer activeCountBefore = C3P0Collector.INSTANCE.getActiveCount();
						Integer poolingCountBefore = C3P0Collector.INSTANCE.getPoolingCount();
						Integer waitThreadCountBefore = C3P0Collector.INSTANCE.getWaitThreadCount();
	
						// The saved counts are copied out before clearing, since the clear would
						// otherwise lose the before values.
						C3P0Collector.INSTANCE.clearCounts();
						
						// Only the pooling and waiting counts are checked; the active count is
						// appended as it is.
						if (poolingCountBefore != null && waitThreadCountBefore != null) {
							AbstractPoolBackedDataSource dataSource = (AbstractPoolBackedDataSource) object;
							int activeCountAfter = dataSource.getNumBusyConnections();
							int poolingCountAfter = dataSource.getNumIdleConnections();
							int waitThreadCountAfter = dataSource.getNumThreadsAwaitingCheckoutDefaultUser();
	
							// Each tag holds three lines, for example "activeCount:
							// 3\npoolingCount: 5\nwaitThreadCount: 0".
							String c3p0BeforeContext = new StringBuilder().append(ACTIVE_COUNT).append(": ")
									.append(activeCountBefore).append("\n").append(POOLING_COUNT).append(": ")
									.append(poolingCountBefore).append("\n").append(WAIT_THREAD_COUNT).append(": ")
									.append(waitThreadCountBefore).toString();
							String c3p0AfterContext = new StringBuilder().append(ACTIVE_COUNT).append(": ")
									.append(activeCountAfter).append("\n").append(POOLING_COUNT).append(": ")
									.append(poolingCountAfter).append("\n").append(WAIT_THREAD_COUNT).append(": ")
									.append(waitThreadCountAfter).toString();
	
							spanEvent.addTag(C3P0_BEFORE_GET_CONNECTION, c3p0BeforeContext);
							spanEvent.addTag(C3P0_AFTER_GET_CONNECTION, c3p0AfterContext);
						}
                    }
					// The span is sent whether or not the pool tags were added.
					TraceCollector.sendSpanEvent(spanEvent);
				}
			}
		} catch (Exception ex) {
			LogFactory.getLogger().log(Level.SEVERE, "", ex);
		}
	}

}
