/*
 * Gathers per-method request statistics for the gRPC server under the name detail, which is the
 * key GRPCSampleFilter uses to find it. parseParameters loads slow-request thresholds, trace-count
 * limits, sampling settings and latency ranges from GRPCServer-prefixed keys. onStart, onError and
 * onFinally then track one request through a context map that SeverCollector keeps per thread.
 */
package com.rendarel.apm.plugin.grpc.server.collector;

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
	 * This is the single primary-key tag; primaryKey, getUrlKey and the primaryKeyLength of 1 all
	 * assume the key has exactly one part.
	 */
	private static String tag_method = "method";

	@Override
	public String getName() {
		return "detail";
	}

	@Override
	protected List<String> primaryKey() {
		return Arrays.asList(tag_method);
	}

	@Override
	public void parseParameters(Map<String, String> parametersMap) {
		// A null map is replaced by an empty one, so each lookup below runs against a real map
		// instead of being skipped.
		if (parametersMap == null) {
			parametersMap = new HashMap<String, String>();
		}
		
		Integer slowRequestThreshold = ParameterParseUtil.getParameterValue(parametersMap, "GRPCServerSlowRequestThreshold", Integer.class);
		this.setSlowRequestThreshold(slowRequestThreshold);
		
		Stats slowRequestTraceCountStats = ParameterParseUtil.getParameterValue(parametersMap, "GRPCServerSlowRequestTraceCountStats", Stats.class);
		this.setSlowRequestTraceCountStats(slowRequestTraceCountStats);
		
		Stats errorRequestTraceCounStats = ParameterParseUtil.getParameterValue(parametersMap, "GRPCServerErrorRequestTraceCounStats", Stats.class);
		this.setErrorRequestTraceCounStats(errorRequestTraceCounStats);
		
		Stats requestTranceCountStats = ParameterParseUtil.getParameterValue(parametersMap, "GRPCServerRequestTranceCountStats", Stats.class);
		this.setRequestTranceCountStats(requestTranceCountStats);
		
		
		String sampType = ParameterParseUtil.getParameterValue(parametersMap, "GRPCServerSampleType", String.class);
		String percentage = ParameterParseUtil.getParameterValue(parametersMap, "GRPCServerPercentage", String.class);
		String periodCount = ParameterParseUtil.getParameterValue(parametersMap, "GRPCServerPeriodCount", String.class);
		// The sample type, percentage and period count go into the aggregator's shared
		// SampleConfig, which GRPCSampleFilter falls back to when a method has no sample type of
		// its own.
		this.getSampleConfig().setPercentage(percentage);
		this.getSampleConfig().setPeriodCount(periodCount);
		this.getSampleConfig().setSampleType(sampType);
		// This is the per-method threshold list; GRPCSampleFilter looks up its entries by rpc key
		// through getUrlSlowRequestThresholds.
		List<UrlSlowRequestThreshold> urlSlowRequestThresholds = ParameterParseUtil.getParameterValue(parametersMap,
				"GRPCServerUrlSlowRequestThreshold", List.class, UrlSlowRequestThreshold.class);
		this.setUrlSlowRequestThresholds(urlSlowRequestThresholds);
		int[] range = ParameterParseUtil.getParameterValue(parametersMap, "GRPCServerRange", int[].class);
		// Only an array of exactly five bounds is accepted; a null or, for example, a four-element
		// array installs the default ranges instead.
		if (range != null && range.length == 5) {
			this.setRanges(range);
		} else {
			this.setRanges(AbstractPrimaryKeyValueAggregator.getDefaultRanges());
		}
	}

	@Override
	protected Class<UrlStats> getValueType() {
		return UrlStats.class;
	}

	public Map<String, Object> onStart(String rpcKey) {
		Map<String, Object> collectorContext = new HashMap<String, Object>();
		// Stats are looked up with a one-element key array, matching primaryKeyLength.
		UrlStats serverStatsBase = this.getValue(new String[]{rpcKey});
		// The returned map carries startTime and statsBase, the keys that SeverCollector.onError
		// and onFinally read. A null result means no stats exist for this key, so the request is
		// not tracked.
		if (serverStatsBase != null) {
			long startTime = serverStatsBase.onStart();
			collectorContext.put("startTime", startTime);
			collectorContext.put("statsBase", serverStatsBase);
			return collectorContext;
		}
		return null;
	}

	public void onError(UrlStats serverStatsBase) {
		serverStatsBase.onError();
	}

	public void onFinally(UrlStats serverStatsBase, Long startTime) {
		// Elapsed time is now minus the recorded start; for example, a start of 5000 and a now of
		// 12000 gives 7000.
		long endTime = System.nanoTime();
		long useTime = endTime - startTime;
		serverStatsBase.onFinally(useTime);
	}

	@Override
	public String getUrlKey() {
		return tag_method;
	}

	@Override
	protected int primaryKeyLength() {
		return 1;
	}

}
