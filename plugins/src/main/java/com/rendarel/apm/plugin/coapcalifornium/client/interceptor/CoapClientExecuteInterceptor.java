/*
 * Opens a trace span around the client execute call in onStart and closes it in onFinally, but
 * only while the CoAP client collector is enabled; onError does nothing. An exception from either
 * hook is logged at SEVERE and swallowed, so the traced call carries on.
 */
package com.rendarel.apm.plugin.coapcalifornium.client.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.coapcalifornium.client.collector.CoapClientCollector;

/**
 * 客户端Execute方法拦截器
 */
public class CoapClientExecuteInterceptor implements Interceptor {

	/**
	 * 触发用户线程详情信息采集
	 */
	public Object[] onStart(Object target, Object[] args, String clazzName, String methodName) {
		try {
			if (CoapClientCollector.INSTANCE.isEnable()) {
				TraceCollector.onStart(clazzName, methodName,
						"CoapClient");
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
		// The empty array is returned whether or not a span was opened.
		return new Object[] {};
	}

	/**
	 * 无需使用onError
	 */
	public void onError(Object target, Object[] args, Throwable e,
			String clazzName, String methodName) {
		
	}

	/**
	 * 用户线程上报详情信息
	 */
	public void onFinally(Object target, Object[] args, Object result,
			String clazzName, String methodName) {
		try {
			if (CoapClientCollector.INSTANCE.isEnable()) {
				TraceCollector.onFinally();
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}

	}
}
