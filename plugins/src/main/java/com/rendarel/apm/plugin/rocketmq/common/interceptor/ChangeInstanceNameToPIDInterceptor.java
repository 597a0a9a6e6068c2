/*
 * Marks a ClientConfig whose instance name is still DEFAULT by saving isDefaultInstanceName=TRUE
 * in its attribute map when changeInstanceNameToPID starts, for BuildMQClientIdInterceptor to read
 * later; nothing is stored otherwise.
 */
package com.rendarel.apm.plugin.rocketmq.common.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;

/**
 * 记录 ClientConfig 中的InstanceName是否为默认值
 */
public class ChangeInstanceNameToPIDInterceptor implements Interceptor{

	@Override
	public Object[] onStart(Object object, Object[] args, String className,
			String methodName) {
		try {
			// Index 0 lines up with instanceName, the only field ClientConfigListener exposes;
			// reading in onStart sees it before the intercepted method runs, and a null name
			// throws and is only logged.
			String instanceName = (String) ((AttributeAccess)object).getLopsFileds()[0];
			if (instanceName.equals("DEFAULT")) {
				
				TransformAccessUtils.saveToLopsAttributeMap(object, "isDefaultInstanceName", Boolean.TRUE);
			}
		} catch (Exception changeInstanceNameToPIDException) {
			LogFactory.getLogger().log(Level.SEVERE, "", changeInstanceNameToPIDException);
		}
		return new Object[0];
	}

	@Override
	public void onError(Object object, Object[] args, Throwable e,
			String className, String methodName) {
	}

	@Override
	public void onFinally(Object object, Object[] args, Object result,
			String className, String methodName) {
		
	}
	
}
