/*
 * Marks, per thread, when a Kafka consumer is built without its own client id, then records the
 * sequence number at the end of the id the client ends up with. onStart reads the intercepted
 * ConsumerConfig and sets a thread-local flag only when client.id is null or empty and
 * group.instance.id is null. onFinally runs on the same thread and reads the final client id from
 * the config map in args[0]. It parses the number after the last "-" and stores it with
 * KafkaHelper.CONSUMERINFO. Any exception in either step is logged at SEVERE and does not reach
 * the application.
 */
package com.rendarel.apm.plugin.kafka.consumer;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.kafka.collector.KafkaHelper;

import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerConfig;

public class OverrideConsumerIdInterceptor implements Interceptor {
	/**
	 * Carries the decision from onStart to onFinally on the same thread; it holds TRUE or nothing.
	 */
	private final ThreadLocal<Boolean> reformatClientIdLocal = new ThreadLocal<>();

	@Override
	public Object[] onStart(Object object, Object[] args, String className, String methodName) {
		try {
			ConsumerConfig config = (ConsumerConfig) object;
			String clientId = config.getString("client.id");
			String groupInstanceId = config.getString("group.instance.id");
			// only a consumer without an explicit client id or group instance id gets a generated id
			boolean needReformat = (clientId == null || clientId.isEmpty()) && groupInstanceId == null;
			if (needReformat) {
				reformatClientIdLocal.set(Boolean.TRUE);
			}
		} catch (Exception overrideConsumerIdException) {
			// need not crash the application
			LogFactory.getLogger().log(Level.SEVERE, "", overrideConsumerIdException);
		}

		return new Object[0];
	}

	@Override
	public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {

	}

	@Override
	public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
		try {
			Map<String, Object> configs = (Map<String, Object>) args[0];
			Boolean needReformat = reformatClientIdLocal.get();		
			// A missing flag means onStart found an explicit id or failed, so nothing is recorded.
			if(!Boolean.TRUE.equals(needReformat)) {
				return;
			}
			// The flag is cleared before parsing, so a parse failure below cannot leave it set for
			// a later construction on this thread.
			reformatClientIdLocal.remove();
			String redefinedId = (String) configs.get("client.id");
			if (redefinedId != null) {
				// the generated id ends with "-<sequence>"
				int seqIdIndex = redefinedId.lastIndexOf("-");
				// An id with no "-" records nothing.
				if (seqIdIndex >= 0) {
					seqIdIndex += 1;
					// For example, "consumer-grp-07" gives the index of the last "-" plus one,
					// substring "07", and seqId 7, stored as "7". A non-numeric tail throws
					// NumberFormatException, which the catch below logs.
					int seqId = Integer.parseInt(redefinedId.substring(seqIdIndex));
					KafkaHelper.CONSUMERINFO.addReformatIdSeq(redefinedId, String.valueOf(seqId));
				}
			}
		} catch (Exception overrideConsumerIdException) {
			// need not crash the application
			LogFactory.getLogger().log(Level.SEVERE, "", overrideConsumerIdException);
		}
	}
}
