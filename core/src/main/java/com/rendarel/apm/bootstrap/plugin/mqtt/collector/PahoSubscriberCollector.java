/*
 * Subscriber-side counterpart of PahoPublisherCollector, registered with the same four kinds of
 * aggregator when the class initializes. Delivery is timed with the thread-local protocol, so
 * onDeliverMsgStart and onDeliverMsgFinally must run on one thread. flowIn true makes each
 * transaction run from the broker uri to this environment.
 */
package com.rendarel.apm.bootstrap.plugin.mqtt.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultExceptionAggregator;
import com.rendarel.apm.bootstrap.plugin.common.DefaultVersionAggregator;
import com.rendarel.apm.bootstrap.plugin.mqtt.CollectorNames;

import java.util.Map;

public class PahoSubscriberCollector extends Collector {

	public static final PahoSubscriberCollector INSTANCE = new PahoSubscriberCollector();

	public static final PahoMsgInvocationAggregator MESSAGE_AGGREGATOR = new PahoMsgInvocationAggregator();

	public static final MqttClientReceiveAggregator CLIENT_RECEIVE_AGGREGATOR = new MqttClientReceiveAggregator();
	
	public static final DefaultExceptionAggregator EXCEPTION_AGGREGATOR = new DefaultExceptionAggregator();
	
	public static final DefaultVersionAggregator VERSION_AGGREGATOR = new DefaultVersionAggregator();
	
	@Override
	public void parseParameter(Map<String, String> parameters) {
		
	}

	static {
		// Runs after every static field above is initialized, which the addModelAggregator calls
		// rely on.
		INSTANCE.addModelAggregator(MESSAGE_AGGREGATOR);
		INSTANCE.addModelAggregator(CLIENT_RECEIVE_AGGREGATOR);
		INSTANCE.addModelAggregator(EXCEPTION_AGGREGATOR);
		INSTANCE.addModelAggregator(VERSION_AGGREGATOR);
		INSTANCE.register();
	}

	/**
	 * Keys the stats by uri and PUBLISH; the uri must contain '@', because the finally step splits
	 * on it.
	 */
	public static void onDeliverMsgStart(String uri) {
		MESSAGE_AGGREGATOR.onStart(uri, "PUBLISH");
	}
	
	public static void onDeliverMsgFinally(String spanTraceId) {
		MESSAGE_AGGREGATOR.onFinally(spanTraceId, CollectorNames.PAHO_SUBSCRIBER, true);
	}
	
	public static void onException(Throwable t) {
		EXCEPTION_AGGREGATOR.onThrowable(t);
	}
	
	@Override
	public String getCollectorName() {
		return CollectorNames.PAHO_SUBSCRIBER;
	}
	
	/**
	 * Byte totals per client and topic, kept separate from the delivery timing.
	 */
	public static void onReceivePublishMsg(String clientId, String topic, int bytesCount) {
		CLIENT_RECEIVE_AGGREGATOR.onReceivePublishMsg(clientId, topic, bytesCount);
	}
	
	public static void setVersion(String version) {
		VERSION_AGGREGATOR.setVersion(version);
	}

}
