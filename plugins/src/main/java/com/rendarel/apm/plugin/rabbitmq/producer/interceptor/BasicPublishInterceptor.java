/*
 * Wraps a ChannelN publish call. onStart starts a trace span and publish stats, tags the span, and
 * rebuilds the arguments so that index 4 holds properties carrying the trace id. onError records
 * the exception, notifies the stats and trace, and sets a per-thread error flag. onFinally reads
 * that flag, takes the body length from args[5], reports it, ends the trace and clears the flag.
 * Each hook catches and logs its own exceptions.
 */
package com.rendarel.apm.plugin.rabbitmq.producer.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.rabbitmq.RabbitMqUtils;
import com.rendarel.apm.plugin.rabbitmq.producer.collector.RabbitMqProducerCollector;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.impl.AMQConnection;
import com.rabbitmq.client.impl.ChannelN;

public class BasicPublishInterceptor implements Interceptor {
	/**
	 * The flag is per thread so that a failure on one thread never marks a publish on another as
	 * failed. It is set only by onError and removed in onFinally.
	 */
	private final ThreadLocal<Boolean> hasErrorLocal = new ThreadLocal<Boolean>();
			
	@Override
	public Object[] onStart(Object object, Object[] args, String className, String methodName) {
		try {
			RabbitMqProducerCollector.initTag();
			if (!RabbitMqProducerCollector.INSTANCE.isEnable()) {
				// When the collector is disabled, an empty array is returned and no trace, stats
				// or property change happens.
				return new Object[]{};
			}
			ChannelN channelN =((ChannelN) object);
			// Expected argument layout: 0 is the exchange, 1 the routing key, 4 the properties and
			// 5 the body bytes. Indexes 2 and 3 are passed through untouched.
			String exchange = (String) args[0];
			String routingKey = (String) args[1];
			AMQConnection connection = channelN.getConnection();
			String connectionAsString = connection.toString();
			String channelNum = String.valueOf(channelN.getChannelNumber());
	
			// The span may be null. In that case tagging and the trace-id injection are skipped,
			// but the publish stats below still start.
			SpanEvent spanEvent = TraceCollector.onStart(className, methodName, "RabbitMqProducer"); 
			
			RabbitMqProducerCollector.onPublishStart(connection, exchange);
			
			AMQP.BasicProperties properties = (AMQP.BasicProperties) args[4];
			if (spanEvent != null) {
				spanEvent.addTag("exchange", exchange);
				spanEvent.addTag("connection", connectionAsString);
				spanEvent.addTag("channelNum", channelNum);
				spanEvent.addTag("routingKey", routingKey);
				String traceId = spanEvent.getTraceId();
				// The helper result replaces the original properties in the returned array, so the
				// trace id travels with the message.
				properties = RabbitMqUtils.propertiesWithLubanAttr(properties, traceId);
			}
			

			// Same six arguments in the same order; only index 4 can differ from the input.
			return new Object[] { args[0], args[1], args[2], args[3], properties, args[5] };
		} catch (Exception rabbitMqPublishException) {
			LogFactory.getLogger().log(Level.SEVERE, "", rabbitMqPublishException);
			return new Object[] {};
		}
	}

	@Override
	public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
		try {
			if (!RabbitMqProducerCollector.INSTANCE.isEnable()) {
				return;
			}
			// collector
			RabbitMqProducerCollector.onException(e);
			// The current trace id is passed as the error trace id for both the exchange and the
			// connection stats of this thread.
			RabbitMqProducerCollector.onError(TraceCollector.getTraceId());
			// trace
			TraceCollector.onError(e);
			this.hasErrorLocal.set(Boolean.TRUE);
		} catch (Exception rabbitMqPublishException) {
			LogFactory.getLogger().log(Level.SEVERE, "", rabbitMqPublishException);
		}
	}

	@Override
	public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
		try {
			if (!RabbitMqProducerCollector.INSTANCE.isEnable()) {
				return;
			}
			boolean hasError = false;
			// Boolean.TRUE.equals treats a missing flag, meaning no error on this thread, as false
			// without a null check.
			if (Boolean.TRUE.equals(this.hasErrorLocal.get())) {
				hasError = true;
			}
			
			// Example: a successful publish of a 1024-byte body reports 1024, which is added to
			// the published bytes and used for the max-size check. After an error the value is 0
			// and args[5] is never read.
			int bytesCount = hasError ? 0 : ((byte[]) (byte[]) args[5]).length;
			
			// collector
			RabbitMqProducerCollector.onPublishFinally(bytesCount, hasError);
			// trace
			TraceCollector.onFinally();
		    // Clearing the flag stops an earlier failure from marking the next publish on this
		    // thread as failed.
		    this.hasErrorLocal.remove();
		} catch (Exception rabbitMqPublishException) {
			LogFactory.getLogger().log(Level.SEVERE, "", rabbitMqPublishException);
		}
	}

}
