/*
 * Static entry point for publish monitoring. Class loading adds three aggregators to a singleton
 * collector and registers it. The interceptor calls onPublishStart, then optionally onError and
 * onException, then onPublishFinally, all on the same thread. These calls fan out to the exchange
 * and connection aggregators, whose thread locals link the calls together.
 */
package com.rendarel.apm.plugin.rabbitmq.producer.collector;

import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultExceptionAggregator;
import com.rabbitmq.client.impl.AMQConnection;

import java.util.Map;

public class RabbitMqProducerCollector extends Collector{

	/**
	 * Volatile so that the unsynchronized first check in initTag sees a true value written under
	 * the lock by another thread.
	 */
	public static volatile boolean isInited = false;

	public static final RabbitMqProducerCollector INSTANCE = new RabbitMqProducerCollector();

	public static final RabbitMqExchangePublishAggregator EXCHANGE_AGGREGATOR = new RabbitMqExchangePublishAggregator();
	
	public static final RabbitMqConnectionPublishInvokeAggregator CONNECTION_PUBLISH_AGGREGATOR = new RabbitMqConnectionPublishInvokeAggregator();

	public static final DefaultExceptionAggregator EXCEPTION_AGGREGATOR = new DefaultExceptionAggregator();

	static {
		// The static block runs once when the class loads, so the first use of any static member
		// already finds all three aggregators added and the collector registered.
		INSTANCE.addModelAggregator(EXCHANGE_AGGREGATOR);
		INSTANCE.addModelAggregator(CONNECTION_PUBLISH_AGGREGATOR);
		INSTANCE.addModelAggregator(EXCEPTION_AGGREGATOR);
		INSTANCE.register();
	}
	
	public static void onPublishStart(AMQConnection connection, String exchange) {
		// The exchange aggregator is keyed by the connection's string form, while the connection
		// aggregator receives the connection object itself.
		EXCHANGE_AGGREGATOR.onStart(connection.toString(), exchange);
		CONNECTION_PUBLISH_AGGREGATOR.onStart(connection);
	}
	
	public static void onPublishFinally(int bytesCount, boolean hasError) {
		// A failed publish adds no message, byte or max-size figures. Both onFinally calls below
		// still run, so the per-thread state is cleared either way.
		if (!hasError) {
			EXCHANGE_AGGREGATOR.incrementPublishedMsgCount();
			EXCHANGE_AGGREGATOR.incrementPublishedBytesCount(bytesCount);
			EXCHANGE_AGGREGATOR.setMaxSingleMsgBytes(bytesCount);
			CONNECTION_PUBLISH_AGGREGATOR.incrementPublishedMsgCount();
			CONNECTION_PUBLISH_AGGREGATOR.incrementPublishedBytesCount(bytesCount);
			CONNECTION_PUBLISH_AGGREGATOR.setMaxSingleMsgBytes(bytesCount);
		}
		
		EXCHANGE_AGGREGATOR.onFinally();
		CONNECTION_PUBLISH_AGGREGATOR.onFinally();
	}
	
	public static void onError(String errorTraceId) {
		EXCHANGE_AGGREGATOR.onError(errorTraceId);
		CONNECTION_PUBLISH_AGGREGATOR.onError(errorTraceId);
	}
	
	public static void onException(Throwable throwable) {
		EXCEPTION_AGGREGATOR.onThrowable(throwable);
	}
	public static void initTag() {
		// Double-checked locking adds the tag once even when several threads publish at the same
		// moment.
		if (!isInited) {			
			synchronized (CollectorManager.TAGS) {
				if (!isInited) {
					CollectorManager.addTag("RabbitMqProducer");
					isInited = true;
				}
			}
		}
	}

	@Override
	public void parseParameter(Map<String, String> parameters) {
	}

	@Override
	public String getCollectorName() {
		return "RabbitMqProducer";
	}


}
