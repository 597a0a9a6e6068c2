/*
 * Traces calls made while the wrapped data source's inner DataSource is still null and leaves
 * later calls untraced. onStart opens a span only when the first recorded field is null and sets
 * the thread-local flag to false. onFinally closes the span only when that flag is false, then
 * sets it to true. The two hooks must run as a pair on one thread for the flag to match the span.
 */
package com.rendarel.apm.plugin.dbcp.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.connectionpool.ConnectionPoolUtils;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.dbcp.collector.DbcpCollector;

import javax.sql.DataSource;

public class CreateDataSourceInterceptor implements Interceptor{
	
	/**
	 * The flag is null until this thread's first traced call, false while a span is open, and true
	 * once it is closed. Only onStart sets it back to false.
	 */
	private final ThreadLocal<Boolean> isInitedLocal = new ThreadLocal<Boolean>();
	
	@SuppressWarnings("unused")
	public Object[] onStart(Object object, Object[] args, String className, String methodName) {
		try {
			if (DbcpCollector.INSTANCE.isEnable()) {
				DataSource innerDataSource = (DataSource)((AttributeAccess)object).getLopsFileds()[0];
				if (null==innerDataSource) {
					isInitedLocal.set(false);
					TraceCollector.onStart(className, methodName, "DBCP");
				}
			}
		} catch (Exception e1) {
			LogFactory.getLogger().log(Level.SEVERE, "", e1);
		}
		return new Object[0];
	}

	@SuppressWarnings("unused")
	public void onError(Object object, Object[] args, Throwable t, String className, String methodName) {
		try {
			if (DbcpCollector.INSTANCE.isEnable()){
				DbcpCollector.onThrowable(t);
				ConnectionPoolUtils.setErrorMsg(t);
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
	}
	
	@SuppressWarnings({ "unused", "null" })
	public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
		try {
			if (DbcpCollector.INSTANCE.isEnable()) {
				Boolean isInited = isInitedLocal.get();
				if(isInited!=null && isInited.equals(Boolean.FALSE)){
					TraceCollector.onFinally();
					isInitedLocal.set(true);
				}
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
	}
	
}
