/*
 * Unregisters an MQClientInstance from RocketMqClientHolder after its shutdown method is
 * intercepted, but only once the instance reports SHUTDOWN_ALREADY, undoing the registration
 * MQClientInstanceStartInterceptor made at start. Cast or field errors are logged and not
 * rethrown.
 */
package com.rendarel.apm.plugin.rocketmq.common.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.plugin.rocketmq.RocketMqClientHolder;

import org.apache.rocketmq.client.impl.factory.MQClientInstance;
import org.apache.rocketmq.common.ServiceState;

/**
 * MQClientInstance 停止后，注销对应的采集对象
 */
public class MQClientInstanceShutdownInterceptor implements Interceptor {
	
	@Override
	public Object[] onStart(Object object, Object[] args, String className,
			String methodName) {
		return new Object[0];
	}
	
	@Override
	public void onError(Object object, Object[] args, Throwable e,
			String className, String methodName) {
	}
	
	@Override
	public void onFinally(Object object, Object[] args, Object result,
			String className, String methodName) {
		try {
			MQClientInstance instance = (MQClientInstance) object;
			// Index 3 lines up with serviceState, the fourth field MQClientInstanceListener
			// exposes; any state other than SHUTDOWN_ALREADY keeps the instance registered.
			ServiceState serviceState = (ServiceState) ((AttributeAccess) instance).getLopsFileds()[3];
			if (ServiceState.SHUTDOWN_ALREADY.equals(serviceState)) {
				RocketMqClientHolder.unregisterClientObject(instance);
			}
		} catch (Exception mQClientInstanceShutdownException) {
			LogFactory.getLogger().log(Level.SEVERE, "", mQClientInstanceShutdownException);
		}
	}
	
}
