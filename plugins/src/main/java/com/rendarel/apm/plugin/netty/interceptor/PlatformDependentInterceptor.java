/*
 * Hooks each call of Netty's incrementMemoryCounter and, on the first one to finish, reads Netty's
 * private static DIRECT_MEMORY_COUNTER and DIRECT_MEMORY_LIMIT fields by reflection and passes
 * them to NettyMemoryCollector. After that, memory reports read Netty's counter directly, so later
 * calls do no work here. Exceptions thrown by the hooked method are forwarded to the collector's
 * exception aggregator.
 */
package com.rendarel.apm.plugin.netty.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.plugin.netty.collector.NettyMemoryCollector;

import io.netty.util.internal.PlatformDependent;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.atomic.AtomicLong;

public class PlatformDependentInterceptor implements Interceptor {

	private boolean isFirstIncrease = true; //first time execute incrementMemoryCounter == first time initDirectMemoryCounter
	
	@Override
	public Object[] onStart(Object object, Object[] args, String className, String methodName) {
		return new Object[0];
	}

	@Override
	public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
		NettyMemoryCollector.onThrowable(e);
	}

	@Override
	public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
		//read netty's private direct memory counter and limit once via reflection
		if(isFirstIncrease){
			// Cleared before the lookup, so a failed reflection attempt is not repeated on later
			// calls.
			isFirstIncrease = false;
			AccessController.doPrivileged(new PrivilegedAction<String>() {

					@Override
					public String run() {
						try {
							// getDeclaredField throws NoSuchFieldException when the field is
							// absent, which the catch below swallows, leaving the aggregator at
							// its defaults.
							Field counterFiled = PlatformDependent.class.getDeclaredField("DIRECT_MEMORY_COUNTER");
							counterFiled.setAccessible(true);
							// The field is static, so get takes null as the target instance.
							AtomicLong counter = (AtomicLong) counterFiled.get(null);
							
							Field limitFiled = PlatformDependent.class.getDeclaredField("DIRECT_MEMORY_LIMIT");
							limitFiled.setAccessible(true);
							// Field.get boxes a primitive long as a Long, which is unboxed here.
							long limit = (Long) limitFiled.get(null);
							
							NettyMemoryCollector.setDirectMemoryCounter(counter, limit);
						} catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
							//nothing to do
						}
						return null;
					}
			});
		}
	}

}
