/*
 * After the intercepted call, onFinally stores its return value on the target object through
 * TransformAccess. KafkaProducerSendInterceptor.getVersion reads this value back from ApiVersions
 * as the message format version. onStart and onError do nothing.
 */
package com.rendarel.apm.plugin.kafka.producer;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;

public class VersionInterceptor implements Interceptor {

	@Override
	public Object[] onStart(Object object, Object[] args, String className, String methodName) {
		return null;
	}

	@Override
	public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
	}

	@Override
	public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
		if (object instanceof TransformAccess) {
			TransformAccess accesser = (TransformAccess) object;
			// The result is stored as a plain Object; getVersion uses it only when it is a Byte.
			accesser.setLopsAttribute(result);
		}
	}

}
