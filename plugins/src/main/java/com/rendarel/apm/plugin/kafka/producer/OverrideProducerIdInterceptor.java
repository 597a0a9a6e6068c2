/*
 * Marks, per thread, when a Kafka producer is built without a client id or transactional id, then
 * records the sequence number in the id it ends up with. onStart reads the intercepted
 * ProducerConfig and sets a thread-local flag when needed. onFinally reads client.id from the
 * config map in args[0]. It takes the number after "producer-" and stores it with
 * KafkaHelper.PRODUCERINFO. Exceptions in either step are logged at SEVERE and swallowed.
 */
package com.rendarel.apm.plugin.kafka.producer;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.kafka.collector.KafkaHelper;

import java.util.Map;

import org.apache.kafka.clients.producer.ProducerConfig;

public class OverrideProducerIdInterceptor implements Interceptor {
	private final ThreadLocal<Boolean> reformatClientIdLocal = new ThreadLocal<>();

	@Override
	public Object[] onStart(Object object, Object[] args, String className, String methodName) {
		try {
			ProducerConfig config = (ProducerConfig) object;
			// originals() holds only what the user supplied, so even an empty client.id given
			// explicitly counts as set.
			boolean needReformat = (!config.originals().containsKey("client.id")) && (config.getString(ProducerConfig.TRANSACTIONAL_ID_CONFIG) == null);
			if (needReformat) {
				reformatClientIdLocal.set(Boolean.TRUE);
			}
		} catch (Exception overrideProducerIdException) {
			// need not crash the application
			LogFactory.getLogger().log(Level.SEVERE, "", overrideProducerIdException);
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
			if(Boolean.TRUE.equals(needReformat)) {
				String redefinedId = (String) configs.get("client.id");
				// the generated id has the form "producer-<sequence>"
				int seqIdIndex = redefinedId.indexOf("producer-");
				// An id without "producer-" records nothing.
				if (seqIdIndex >= 0) {
					seqIdIndex += 9;
					// "producer-12" gives index 0 plus 9, substring "12" and seqId 12.
					// "my-producer-3" gives index 3 plus 9, which is 12, and the substring "3".
					int seqId = Integer.parseInt(redefinedId.substring(seqIdIndex));
					KafkaHelper.PRODUCERINFO.addReformatIdSeq(redefinedId, String.valueOf(seqId));
				}
			}
			// The flag is cleared whether or not it was set.
			reformatClientIdLocal.remove();
		} catch (Exception overrideProducerIdException) {
			// need not crash the application
			LogFactory.getLogger().log(Level.SEVERE, "", overrideProducerIdException);
		}
	}

}
