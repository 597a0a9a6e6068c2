/*
 * Keeps the running RegionServerCallable in HBaseContext while its call runs: onStart stores it
 * and onFinally removes it, both only when HBaseCollector.INSTANCE.isEnable() is true. onError
 * does nothing, so removal depends on onFinally.
 */
package com.rendarel.apm.plugin.hbase.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.hbase.HBaseContext;
import com.rendarel.apm.plugin.hbase.collector.HBaseCollector;

import org.apache.hadoop.hbase.client.RegionServerCallable;

/**
 * 拦截连接
 */
public class RegionServerCallInterceptor implements Interceptor {


	public RegionServerCallInterceptor() {
	}

	public Object[] onStart(Object target, Object[] args, String className,
			String methodName) {

		try {
			if (HBaseCollector.INSTANCE.isEnable()) {
				// The target must be a RegionServerCallable; any other type fails the cast and is
				// only logged.
				HBaseContext.setConnectionLocal((RegionServerCallable) target);
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}

		return new Object[0];
	}

	public void onError(Object target, Object[] args, Throwable e,
			String className, String methodName) {
    }

	public void onFinally(Object target, Object[] args, Object result,
			String className, String methodName) {

		try {

			if (HBaseCollector.INSTANCE.isEnable()) {
				HBaseContext.removeConnectionLocal();
			}

		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
	}


}
