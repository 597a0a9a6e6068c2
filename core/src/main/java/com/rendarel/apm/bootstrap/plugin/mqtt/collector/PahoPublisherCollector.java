/*
 * One collector instance for publishing through the Paho client, built and registered when the
 * class initializes. Its static block attaches four aggregators to INSTANCE before calling
 * register, and its static methods forward events to them. Sends are timed as PUBLISH with the
 * message aggregator's async protocol and flowIn false, so each transaction runs from this
 * environment to the broker uri.
 */
package com.rendarel.apm.bootstrap.plugin.mqtt.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultExceptionAggregator;
import com.rendarel.apm.bootstrap.plugin.common.DefaultVersionAggregator;
import com.rendarel.apm.bootstrap.plugin.mqtt.CollectorNames;

import java.util.Map;

public class PahoPublisherCollector extends Collector {

	public static final PahoPublisherCollector INSTANCE = new PahoPublisherCollector();

	public static final PahoMsgInvocationAggregator MESSAGE_AGGREGATOR = new PahoMsgInvocationAggregator();

	public static final MqttClientPublishAggregator CLIENT_PUBLISH_AGGREGATOR = new MqttClientPublishAggregator();
	
	public static final DefaultExceptionAggregator EXCEPTION_AGGREGATOR = new DefaultExceptionAggregator();
	
	public static final DefaultVersionAggregator VERSION_AGGREGATOR = new DefaultVersionAggregator();

	@Override
	public void parseParameter(Map<String, String> parameters) {
		
	}

	static {
		// Java initializes statics in text order, so the aggregator fields above are already set
		// here; placing this block before them would pass null.
		INSTANCE.addModelAggregator(MESSAGE_AGGREGATOR);
		INSTANCE.addModelAggregator(CLIENT_PUBLISH_AGGREGATOR);
		INSTANCE.addModelAggregator(EXCEPTION_AGGREGATOR);
		INSTANCE.addModelAggregator(VERSION_AGGREGATOR);
		INSTANCE.register();
	}
	
	/**
	 * The returned map, which is null while timing is disabled, is the handle to pass to
	 * onSendErrorAsync and onSendFinallyAsync.
	 */
	public static Map<String, Object> onSendStartAsync(String serverUri) {
		return MESSAGE_AGGREGATOR.onStartAsync(serverUri, "PUBLISH");
	}
	
	public static void onSendFinallyAsync(Map<String, Object> map) {
		MESSAGE_AGGREGATOR.onFinallyAsync(map, CollectorNames.PAHO_PUBLISHER, false);
	}
	
	public static void onSendErrorAsync(Map<String, Object> map) {
		MESSAGE_AGGREGATOR.onErrorAsync(map);
	}
	
	public static void onException(Throwable t) {
		EXCEPTION_AGGREGATOR.onThrowable(t);
	}

	@Override
	public String getCollectorName() {
		return CollectorNames.PAHO_PUBLISHER;
	}
	
	public static void onSendPublishMsg(String clientId, String topic, int bytesCount) {
		CLIENT_PUBLISH_AGGREGATOR.onSendPublishMsg(clientId, topic, bytesCount);
	}
	
	public static void setVersion(String version) {
		VERSION_AGGREGATOR.setVersion(version);
	}

}
