/*
 * Watches KafkaProducer construction to start the producer collector and remember each client's
 * bootstrap servers. onStart adds the "KafkaProducer" tag and creates the collector on the first
 * call only. onError reports a throwable to KafkaProducerCollector at most once per call on a
 * thread. onFinally stores the bootstrap.servers value once per client id and then clears the
 * per-thread error flag.
 */
package com.rendarel.apm.plugin.kafka.producer;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.bootstrap.plugin.kafka.collector.KafkaHelper;
import com.rendarel.apm.bootstrap.plugin.kafka.collector.KafkaProducerCollector;

import java.util.Map;

import org.apache.kafka.clients.producer.ProducerConfig;

public class KafkaProducerInterceptor implements Interceptor {

	/**
	 * Set on the first onStart and never reset, so the setup runs once per interceptor instance.
	 */
	private boolean isInited = false;
	
	/**
	 * TRUE once an error has been reported for the current call on this thread; onFinally clears
	 * it.
	 */
	private ThreadLocal<Boolean> context = new ThreadLocal<Boolean>();
	
	/**
	 * Takes the client id from the first field exposed through AttributeAccess and returns null
	 * when the object lacks that interface or exposes no fields.
	 */
	private String getClientId(Object object) {
		if(object instanceof AttributeAccess) {
			Object[] fileds = ((AttributeAccess) object).getLopsFileds();
			if (fileds.length > 0) {
				return (String) fileds[0];
			}
		}
		
		return null;
	}

	@Override
	public Object[] onStart(Object object, Object[] args, String className, String methodName) {
		if (!isInited) {
			CollectorManager.TAGS.add("KafkaProducer");
			KafkaProducerCollector.getInstance();
			isInited = true;
		}
		return null;
	}

	@Override
	public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
		if(KafkaProducerCollector.INSTANCE.isEnable()) {
			Boolean bl = context.get();
			// Later onError callbacks for the same call are ignored, so one failure is counted
			// once.
			if(bl != null) return;
			KafkaProducerCollector.onError(e);
			context.set(Boolean.TRUE);
		}
	}

	@Override
	public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
		
		String clientId = getClientId(object);
		// getIp being null means this client id has no servers recorded yet, so each id is stored
		// only once.
		if(clientId != null && args.length > 0 && KafkaHelper.PRODUCERINFO.getIp(clientId) == null) {
			Map<String, Object> map = null;
			// A ProducerConfig gives its originals(), the map the user passed in. A plain Map is
			// used as it is, and any other argument records nothing.
			if(args[0] instanceof ProducerConfig) {
				ProducerConfig config = (ProducerConfig) args[0];
				map = config.originals();
			} else if(args[0] instanceof Map) {
				map = (Map<String, Object>) args[0];			
			}
			if(map != null) {
				Object ips = map.get("bootstrap.servers");
                // When bootstrap.servers is missing, the literal "unknow" is recorded instead of
                // null.
                KafkaHelper.PRODUCERINFO.addIp(clientId, ips != null ? ips.toString() : "unknow");
			}
		}
		// This runs whether or not servers were recorded, so an error flag never carries into the
		// next call on this thread.
		context.remove();
	}
	
}
