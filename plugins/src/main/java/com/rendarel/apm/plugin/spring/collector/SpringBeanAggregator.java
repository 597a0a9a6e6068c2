/*
 * Defines the aggregator named springbean, which groups monitor rows by a two-part key of class
 * and method and keeps DefaultSectionStats values for each key.
 */
package com.rendarel.apm.plugin.spring.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SpringBeanAggregator extends MultiPrimaryKeyAggregator<DefaultSectionStats> {
	@Override
	public String getName() {
		return "springbean";
	}

	@Override
	public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> list) {
		return null;
	}

	@Override
	protected List<String> primaryKey() {
		return Arrays.asList("class", "method");
	}

	@Override
	protected Class<DefaultSectionStats> getValueType() {
		return DefaultSectionStats.class;
	}

	@Override
	protected int primaryKeyLength() {
		// Must equal the number of entries returned by primaryKey, so change both together.
		return 2;
	}

	@Override
	public void parseParameters(Map<String, String> parameters) {
	}
}
