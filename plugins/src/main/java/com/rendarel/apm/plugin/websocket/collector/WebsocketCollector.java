/*
 * Process-wide entry point for the WebSocket plugin: a single registered collector whose static
 * methods forward interceptor events to either the message aggregator or the exception aggregator.
 * All the wiring happens in the static initializer, so the first use of the class creates the
 * aggregators, attaches them and registers the collector.
 */
package com.rendarel.apm.plugin.websocket.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.plugin.common.DefaultExceptionAggregator;

import java.util.Map;

public class WebsocketCollector extends Collector {

    public static final WebsocketCollector INSTANCE = new WebsocketCollector();
    private static final DefaultExceptionAggregator EXCEPTION_AGGREGATOR = new DefaultExceptionAggregator();
    private static final MessageAggregator MESSAGE_AGGREGATOR = new MessageAggregator();


    static {
        // Runs after the field initializers above because static initialization follows textual
        // order; moving this block above the aggregator fields would attach null aggregators.
        INSTANCE.addModelAggregator(MESSAGE_AGGREGATOR);
        INSTANCE.addModelAggregator(EXCEPTION_AGGREGATOR);

        INSTANCE.register();
    }


    /**
     * This collector reads no parameters.
     */
    @Override
    public void parseParameter(final Map<String, String> parameterMap) {
    }

    public static void exception(Throwable t) {
        EXCEPTION_AGGREGATOR.onThrowable(t);
    }

    public static void createSession(String url) {
        MESSAGE_AGGREGATOR.createSession(url);
    }

    public static void closeSession(String url, String closeReason) {
        MESSAGE_AGGREGATOR.closeSession(url, closeReason);
    }

    @Override
    public String getCollectorName() {
        return CollectorNames.COLLECTOR_WS;
    }

    public static void onStart(String url, long traffic) {
        MESSAGE_AGGREGATOR.onStart(url, traffic);
    }

    public static void onError(String url) {
        MESSAGE_AGGREGATOR.onError(url);
    }

    public static void onFinally(String url) {
        MESSAGE_AGGREGATOR.onFinally(url);
    }

    public static final String STARTTIME_KEY = "startTime";
    public static final String STATSBASE_KEY = "statsBase";
}
