/*
 * Rebuilds a RocketMQ client id after ClientConfig's buildMQClientId runs. The id is {ClientIP}@,
 * then {PID} or the instance name, then an optional @unit, then |namesrv. It reads the
 * isDefaultInstanceName flag that ChangeInstanceNameToPIDInterceptor left in the object's
 * attribute map. It then registers the id with RocketMqPidMapper and saves it back under
 * reformattedClientId.
 */
package com.rendarel.apm.plugin.rocketmq.common.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.rocketmq.RocketMqPidMapper;

import org.apache.rocketmq.client.ClientConfig;
import org.apache.rocketmq.common.UtilAll;

/**
 * 对client id进行重新组合，其前缀为 {ClientIP}@{PID/InstanceName}
 */
public class BuildMQClientIdInterceptor implements Interceptor{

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
			ClientConfig clientConfig = (ClientConfig) object;
			StringBuilder sb = new StringBuilder();
			sb.append("{ClientIP}");
			sb.append("@");
			// Anything but Boolean.TRUE, null included, takes the instance-name branch, so the
			// flag only counts if changeInstanceNameToPID was intercepted on this same object
			// first.
			Boolean isDefaultInstanceName = (Boolean) TransformAccessUtils.getFromLopsAttributeMap(object, "isDefaultInstanceName");
			if (Boolean.TRUE.equals(isDefaultInstanceName)) {
				sb.append("{PID}");
			} else {
				sb.append(clientConfig.getInstanceName());
			}
			// isBlank treats a null or whitespace-only unit as absent; e.g. instance orders, unit
			// u1, namesrv nsA gives {ClientIP}@orders@u1|nsA.
			if (!UtilAll.isBlank(clientConfig.getUnitName())) {
				sb.append("@");
				sb.append(clientConfig.getUnitName());
			}
			sb.append("|").append(clientConfig.getNamesrvAddr());

			String reformattedId = sb.toString();
			// 收集这个重新构建的MQClientId对应的pid
			if (Boolean.TRUE.equals(isDefaultInstanceName)) {
				RocketMqPidMapper.register(reformattedId, clientConfig.getInstanceName());
			} else {
				RocketMqPidMapper.register(reformattedId, String.valueOf(UtilAll.getPid()));
			}
			//将重新构建的MQClientId放入附带attribute中
			
			TransformAccessUtils.saveToLopsAttributeMap(object, "reformattedClientId", reformattedId);
		} catch (Exception buildMqClientIdException) {
			LogFactory.getLogger().log(Level.SEVERE, "", buildMqClientIdException);
		}
	}
	
}
