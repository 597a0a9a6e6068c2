/*
 * After each intercepted call, tags an object implementing TransformAccess with a sequence number
 * from PoolObjectHolder, stored as its lops attribute, and registers that object with
 * PoolObjectHolder. onStart and onError do no work.
 */
package com.rendarel.apm.plugin.httpclient.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.httpclient.collector.PoolObjectHolder;
import com.rendarel.apm.plugin.httpclient.collector.ApachHttpClientCollector;

public class ConnectionPoolInterceptor implements Interceptor {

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
			if (object instanceof TransformAccess) {
				// the enable state is queried but pools are registered regardless of it
				ApachHttpClientCollector.INSTANCE.isEnable();
				Object poolId = ((TransformAccess) object).getLopsAttribute();
				// A non-null attribute means the object was already numbered, so later calls skip
				// registration; the number is stored on the object before register is called.
				if (poolId == null) {
					Integer mySeq = PoolObjectHolder.acquireSequence();
					((TransformAccess) object).setLopsAttribute(mySeq);
					PoolObjectHolder.register(object);
				}
			}
		} catch (Exception e) {
			// Failures are logged here and are not rethrown out of onFinally.
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}

		return;
	}

}
