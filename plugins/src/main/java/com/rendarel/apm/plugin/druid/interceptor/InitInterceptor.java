/*
 * Traces the initialization of a Druid data source only while it reports itself as not yet inited.
 * A thread-local flag links onStart to onFinally. onStart sets the flag to FALSE and opens a span.
 * onFinally closes the span only when it finds FALSE, then sets the flag to TRUE. So a later call
 * on the same thread, where no span was opened, closes nothing.
 */
package com.rendarel.apm.plugin.druid.interceptor;

import com.alibaba.druid.pool.DruidDataSource;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.connectionpool.ConnectionPoolUtils;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.druid.collector.DruidCollector;

public class InitInterceptor implements Interceptor {

	/**
	 * 仅针对同一线程是否只执行一次初始化
	 */
	private final ThreadLocal<Boolean> isInitedLocal = new ThreadLocal<Boolean>();

	@Override
	public Object[] onStart(Object object, Object[] args, String className, String methodName) {
		try {
			if (DruidCollector.INSTANCE.isEnable()) {
				DruidDataSource dataSource = (DruidDataSource) object;
				// 只采集第一次初始化
				if (!dataSource.isInited()) {

					// The flag is per thread, so concurrent calls on other threads cannot close
					// this thread's span.
					isInitedLocal.set(Boolean.FALSE);

					TraceCollector.onStart(className, methodName, "Druid");
				}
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
				// Errors reach both aggregators through onThrowable even when onStart opened no
				// span.
				DruidCollector.onThrowable(e);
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
				Boolean isInited = isInitedLocal.get();
				if (isInited != null && isInited.equals(Boolean.FALSE)) {
					// Uses the no-argument onFinally. The span is neither filtered nor sent here.
					TraceCollector.onFinally();
					isInitedLocal.set(Boolean.TRUE);
				}
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
	}

}
