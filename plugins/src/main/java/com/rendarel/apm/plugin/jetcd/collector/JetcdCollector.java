/*
 * Registers the Jetcd collector with six aggregators and gives instrumentation static entry points
 * into them. Unary requests are tracked through a context map that onRequestStartAsync returns and
 * that is handed back to the finish and error calls. Watcher, keep-alive and election-observe
 * tracking instead keep state on the calling thread, so each Start must be followed by its Finally
 * on the same thread. Exceptions and the client version go to shared default aggregators.
 */
package com.rendarel.apm.plugin.jetcd.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.common.DefaultExceptionAggregator;
import com.rendarel.apm.bootstrap.plugin.common.DefaultVersionAggregator;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;
import com.rendarel.apm.plugin.jetcd.CollectorNames;
import com.rendarel.apm.plugin.jetcd.JetcdConfig;

import java.util.Map;

public class JetcdCollector extends Collector {
	/**
	 * Static initializers run in source order, so this instance already exists when the static
	 * block below adds aggregators to it.
	 */
	public static final JetcdCollector INSTANCE = new JetcdCollector();

	public static final JetcdUnaryRpcAggregator REQUEST_AGGREGATOR;
	public static final JetcdWatcherAggregator WATCHER_AGGREGATOR;
	public static final JetcdKeepAliveAggregator KEEP_ALIVE_AGGREGATOR;
	public static final JetcdElectionObserveAggregator ELECTION_OBSERVE_AGGREGATOR;
	public static final DefaultExceptionAggregator EXCEPTION_AGGREGATOR;
	public static final DefaultVersionAggregator VERSION_AGGREGATOR;
    private static final String JETCD_IS_PARSE_VALUE = "JetcdIsParseValue";

	// static initializer
	static {
		REQUEST_AGGREGATOR = new JetcdUnaryRpcAggregator();
		WATCHER_AGGREGATOR = new JetcdWatcherAggregator();
		KEEP_ALIVE_AGGREGATOR = new JetcdKeepAliveAggregator();
		ELECTION_OBSERVE_AGGREGATOR = new JetcdElectionObserveAggregator();
		EXCEPTION_AGGREGATOR = new DefaultExceptionAggregator();
		VERSION_AGGREGATOR = new DefaultVersionAggregator();

		INSTANCE.addModelAggregator(REQUEST_AGGREGATOR);
		INSTANCE.addModelAggregator(WATCHER_AGGREGATOR);
		INSTANCE.addModelAggregator(KEEP_ALIVE_AGGREGATOR);
		INSTANCE.addModelAggregator(ELECTION_OBSERVE_AGGREGATOR);
		INSTANCE.addModelAggregator(EXCEPTION_AGGREGATOR);
		INSTANCE.addModelAggregator(VERSION_AGGREGATOR);

		// register is called only after all six aggregators have been added.
		INSTANCE.register();
	}

	public static Map<String, Object> onRequestStartAsync(String endpoints, String request) {
		return REQUEST_AGGREGATOR.onStartAsync(endpoints, request);
	}

	/**
	 * A null context is ignored here and in onRequestErrorAsync, so the aggregator's map lookups
	 * never receive null.
	 */
	public static void onRequestFinallyAsync(Map<String, Object> context, String traceId) {
		if (context == null) {
			return;
		}
		REQUEST_AGGREGATOR.onFinallyAsync(context, traceId);
	}

	public static void onRequestErrorAsync(Map<String, Object> context, String errorTraceId) {
		if (context == null) {
			return;
		}
		REQUEST_AGGREGATOR.onErrorAsync(context, errorTraceId);
	}

	public static void onWatcherStart(String identifier) {
		WATCHER_AGGREGATOR.onStart(identifier);
	}

	public static void onWatcherFinally() {
		WATCHER_AGGREGATOR.onFinally();
	}

	public static void onWatcherError(String errorTraceId) {
		WATCHER_AGGREGATOR.onError(errorTraceId);
	}

	public static void onKeepAliveStart(String identifier) {
		KEEP_ALIVE_AGGREGATOR.onStart(identifier);
	}

	public static void onKeepAliveFinally() {
		KEEP_ALIVE_AGGREGATOR.onFinally();
	}

	public static void onKeepAliveError(String errorTraceId) {
		KEEP_ALIVE_AGGREGATOR.onError(errorTraceId);
	}

	public static void onElectionObserveStart(String identifier) {
		ELECTION_OBSERVE_AGGREGATOR.onStart(identifier);
	}

	public static void onElectionObserveError(String errorTraceId) {
		ELECTION_OBSERVE_AGGREGATOR.onError(errorTraceId);
	}

	public static void onElectionObserveFinally() {
		ELECTION_OBSERVE_AGGREGATOR.onFinally();
	}

	public static void onException(Throwable throwable) {
		EXCEPTION_AGGREGATOR.onThrowable(throwable);
	}

	/**
	 * Called from the static initializer of JetcdUtils with the jar version or "unknown".
	 */
	public static void setDriverVersion(String version) {
		VERSION_AGGREGATOR.setVersion(version);
	}

    @Override
    public void parseParameter(Map<String, String> parameters) {
        try {
            Boolean isParseValue = ParameterParseUtil.getBoolean(parameters, JETCD_IS_PARSE_VALUE);
            JetcdConfig.setParseValue(isParseValue);
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "Jetcd parseParameter failed!", e);
        }
    }

    @Override
	public String getCollectorName() {
		return CollectorNames.JETCD;
	}
}
