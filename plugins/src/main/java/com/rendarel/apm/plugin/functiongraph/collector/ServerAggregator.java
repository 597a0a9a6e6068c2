/*
 * Collects statistics for each invoked method, keyed by the single tag "method", on top of the
 * shared URL aggregator. parseParameters reads slow-request thresholds, trace count limits,
 * sampling settings, per-key thresholds and histogram ranges from keys prefixed with
 * functiongraph. onStart stores the method's stats and a start value in thread-locals, and onError
 * and onFinally then act on that same stats. onFinally returns System.nanoTime() minus the start
 * value, or null when no onStart preceded it on the thread.
 */
package com.rendarel.apm.plugin.functiongraph.collector;

import com.rendarel.apm.bootstrap.collector.api.AbstractPrimaryKeyValueAggregator;
import com.rendarel.apm.bootstrap.config.Stats;
import com.rendarel.apm.bootstrap.plugin.common.url.UrlAggregator;
import com.rendarel.apm.bootstrap.plugin.common.url.UrlSlowRequestThreshold;
import com.rendarel.apm.bootstrap.plugin.common.url.UrlStats;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerAggregator extends UrlAggregator<UrlStats> {

	/**
	 * Static, so it is shared by every instance; it holds the value returned by stats.onStart
	 * until onFinally clears it.
	 */
	private static ThreadLocal<Long> starttimeThreadlocal = new ThreadLocal<Long>();

	private static ThreadLocal<UrlStats> serverstatsbaseThreadlocal = new ThreadLocal<UrlStats>();

	/**
	 * Serves both as the only primary key name and as the URL key.
	 */
	private static String tag_method = "method";

	@Override
	public String getName() {
		return CollectorNames.SERVER_DETAIL;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	protected Class<UrlStats> getValueType() {
		return UrlStats.class;
	}

	@Override
	protected List<String> primaryKey() {
		return Arrays.asList(tag_method);
	}

	@Override
	public void parseParameters(Map<String, String> parameters) {
		// Replaced with an empty map so the parser is never given null; each setting is then read
		// as absent.
		if (parameters == null) {
			parameters = new HashMap<String, String>();
		}

		Integer slowRequestThreshold = (Integer) ParameterParseUtil.getParameterValue(parameters, "functiongraphSlowRequestThreshold", Integer.class);
		setSlowRequestThreshold(slowRequestThreshold);

		Stats slowRequestTraceCountStats = (Stats) ParameterParseUtil.getParameterValue(parameters, "functiongraphSlowRequestTraceCountStats", Stats.class);
		setSlowRequestTraceCountStats(slowRequestTraceCountStats);

		Stats errorRequestTraceCounStats = (Stats) ParameterParseUtil.getParameterValue(parameters, "functiongraphErrorRequestTraceCounStats", Stats.class);
		setErrorRequestTraceCounStats(errorRequestTraceCounStats);

		Stats requestTranceCountStats = (Stats) ParameterParseUtil.getParameterValue(parameters, "functiongraphRequestTranceCountStats", Stats.class);
		setRequestTranceCountStats(requestTranceCountStats);

		String sampType = (String) ParameterParseUtil.getParameterValue(parameters, "functiongraphSampleType", String.class);
		String percentage = (String) ParameterParseUtil.getParameterValue(parameters, "functiongraphPercentage", String.class);
		String periodCount = (String) ParameterParseUtil.getParameterValue(parameters, "functiongraphPeriodCount", String.class);
		// The sampling values are written into the existing config object rather than a new one,
		// so FunctionGraphSampleFilter sees them through getSampleConfig.
		getSampleConfig().setPercentage(percentage);
		getSampleConfig().setPeriodCount(periodCount);
		getSampleConfig().setSampleType(sampType);
		
		List<UrlSlowRequestThreshold> urlSlowRequestThresholds = (List<UrlSlowRequestThreshold>) ParameterParseUtil.getParameterValue(parameters, "functiongraphUrlSlowRequestThreshold",
				List.class, UrlSlowRequestThreshold.class);
		setUrlSlowRequestThresholds(urlSlowRequestThresholds);

		int[] range = (int[]) ParameterParseUtil.getParameterValue(parameters, "functiongraphRange", int[].class);
		// Only an array of exactly five bounds is used; for example, a four-value array falls back
		// to the default ranges.
		if (range != null && range.length == 5) {
			setRanges(range);
		} else {
			setRanges(AbstractPrimaryKeyValueAggregator.getDefaultRanges());
		}
	}

	public void onStart(String method) {

		UrlStats stats = getValue(method);
		long starttime = stats.onStart();
		starttimeThreadlocal.set(starttime);
		serverstatsbaseThreadlocal.set(stats);
	}

	public void onError() {
		UrlStats stats = serverstatsbaseThreadlocal.get();
		if (stats != null) {
			stats.onError();
		}
	}

	public Long onFinally() {
		Long usedtime = null;
		UrlStats stats = serverstatsbaseThreadlocal.get();
		if (stats != null) {

			long endtime = System.nanoTime();
			// The start value is set together with the stats, so it is non-null here whenever the
			// stats is.
			usedtime = endtime - starttimeThreadlocal.get();
			stats.onFinally(usedtime);
			// Both values are cleared, so a repeated onFinally on this thread returns null and
			// records nothing.
			starttimeThreadlocal.set(null);
			serverstatsbaseThreadlocal.set(null);
		}
		return usedtime;
	}

	@Override
	protected int primaryKeyLength() {
		// Matches the single entry returned by primaryKey.
		return 1;
	}

	@Override
	public String getUrlKey() {
		return tag_method;
	}

}
