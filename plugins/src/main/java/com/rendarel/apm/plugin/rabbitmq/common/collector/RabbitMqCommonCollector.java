/*
 * Holds one collector instance, created and registered when the class is loaded, that owns three
 * aggregators: connection and channel counts, exceptions, and driver version. Instrumentation
 * calls the static hooks, which forward straight to the matching aggregator. The one-argument
 * overloads pass a count of 1. Because the state is static, every caller in the class loader
 * shares the same counters.
 */
package com.rendarel.apm.plugin.rabbitmq.common.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultExceptionAggregator;
import com.rendarel.apm.bootstrap.plugin.common.DefaultVersionAggregator;

import java.util.Map;

public class RabbitMqCommonCollector extends Collector {

    public static final RabbitMqCommonCollector INSTANCE = new RabbitMqCommonCollector();

    public static final RabbitMqConnectionCountAggregator CONNECTION_COUNT_AGGREGATOR =
            new RabbitMqConnectionCountAggregator();

    public static final DefaultExceptionAggregator EXCEPTION_AGGREGATOR =
            new DefaultExceptionAggregator();

    public static final DefaultVersionAggregator VERSION_AGGREGATOR =
            new DefaultVersionAggregator();

    static {
        // The aggregators are added before register() is called, so the collector already has all
        // three when it is registered.
        INSTANCE.addModelAggregator(CONNECTION_COUNT_AGGREGATOR);
        INSTANCE.addModelAggregator(EXCEPTION_AGGREGATOR);
        INSTANCE.addModelAggregator(VERSION_AGGREGATOR);

        INSTANCE.register();
    }

    public static void onException(Throwable throwable) {
        EXCEPTION_AGGREGATOR.onThrowable(throwable);
    }

    public static void onConnectionCreation(String connection) {
        // Each connection string gets its own counters in the aggregator, and the string is also
        // its key.
        CONNECTION_COUNT_AGGREGATOR.incrementConnectionCreatedCount(connection, 1);
    }

    public static void onConnectionCreation(String connection, int count) {
        CONNECTION_COUNT_AGGREGATOR.incrementConnectionCreatedCount(connection, count);
    }

    public static void onConnectionClose(String connection) {
        CONNECTION_COUNT_AGGREGATOR.incrementConnectionClosedCount(connection, 1);
    }

    public static void onConnectionClose(String connection, int count) {
        CONNECTION_COUNT_AGGREGATOR.incrementConnectionClosedCount(connection, count);
    }

    public static void onChannelCreation(String connection) {
        CONNECTION_COUNT_AGGREGATOR.incrementChannelCreatedCount(connection, 1);
    }

    public static void onChannelCreation(String connection, int count) {
        CONNECTION_COUNT_AGGREGATOR.incrementChannelCreatedCount(connection, count);
    }

    public static void onChannelClose(String connection) {
        CONNECTION_COUNT_AGGREGATOR.incrementChannelClosedCount(connection, 1);
    }

    public static void onChannelClose(String connection, int count) {
        CONNECTION_COUNT_AGGREGATOR.incrementChannelClosedCount(connection, count);
    }

    public static void setDriverVersion(String version) {
        VERSION_AGGREGATOR.setVersion(version);
    }

    /**
     * This collector has no settings, so the parameters are ignored.
     */
    @Override
    public void parseParameter(Map<String, String> parameters) {

    }

    @Override
    public String getCollectorName() {
        return "RabbitMqCommon";
    }

}
