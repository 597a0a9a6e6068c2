/*
 * Tests register collectors with model aggregators and pull harvests from MetricReporter, keyed by
 * collector name and then by row group. They also cover parameters that reach CollectorManager
 * before a collector registers, a sampler policy that lapses when its parameters are removed, and
 * how server parameter JSON is flattened to strings.
 */
package com.rendarel.apm.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.collector.api.StatsBase;
import com.rendarel.apm.bootstrap.trace.SpanEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

/**
 * The harvest of registered collectors and the server's parameters, the trace sampler's among them.
 */
public class HarvestTest {

    /**
     * Reports the growth of count since the previous harvest, or null when there was none;
     * getStatus gives the running total.
     */
    public static class CountStats implements StatsBase {

        final AtomicLong count = new AtomicLong();

        /**
         * Total at the last harvest that produced a row; only harvest reads and updates it.
         */
        private long old;

        @Override
        public MonitorDataRow harvest() {
            long now = count.get();
            // No change gives no row, which drops this key from the group, as the second harvest
            // shows.
            if (now == old) {
                return null;
            }
            // For example, count 2 against old 0 gives count=2, and old becomes 2.
            MonitorDataRow row = new MonitorDataRow().add("count", now - old);
            old = now;
            return row;
        }

        @Override
        public MonitorDataRow getStatus() {
            return new MonitorDataRow().add("count", count.get());
        }
    }

    /**
     * Keeps one CountStats for each value of the column "key"; a null key maps to "other".
     */
    static class CountAggregator extends SinglePrimaryKeyAggregator<CountStats> {

        @Override
        public String getName() {
            return "count";
        }

        @Override
        protected String primaryKey() {
            return "key";
        }

        @Override
        protected Class<CountStats> getValueType() {
            return CountStats.class;
        }

        @Override
        protected String defaultKey() {
            return "other";
        }

        @Override
        public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
            // Adds a "total" group whose rows value counts only keys that produced a row: 1 in the
            // first harvest, 0 in the second.
            return Collections.singletonMap("total", Collections.singletonList(new MonitorDataRow().add("rows", collected.size())));
        }
    }

    /**
     * Collector with a fixed name that keeps the last parameters it was given, so a test can see
     * what register applied.
     */
    static class TestCollector extends Collector {

        final String name;

        Map<String, String> parameters;

        TestCollector(String name) {
            this.name = name;
        }

        @Override
        public String getCollectorName() {
            return name;
        }

        @Override
        public void parseParameter(Map<String, String> parameters) {
            this.parameters = parameters;
        }
    }

    @Test
    public void harvestReportsChangedKeysWithTheirColumnsAndAfterHarvestGroups() {
        TestCollector collector = new TestCollector("Harvested");
        CountAggregator aggregator = new CountAggregator();
        collector.addModelAggregator(aggregator);
        collector.register();
        // Only "a" gains counts; "b" gets a stats object that never changes, so it yields no row.
        aggregator.getValue("a").count.addAndGet(2);
        aggregator.getValue("b");
        // A null key and "other" resolve to the same stats object.
        assertSame(aggregator.getValue("other"), aggregator.getValue((String) null));

        Map<String, List<MonitorDataRow>> groups = MetricReporter.harvest().get("Harvested");
        // The row holds the primary key column, then the stats' columns, with the delta 2 as a
        // long.
        assertEquals(Collections.singletonList(new MonitorDataRow().add("key", "a").add("count", 2L)), groups.get("count"));
        assertEquals(1, groups.get("total").get(0).get("rows"));

        // A second harvest with no new counts: the count group is absent, but total still reports
        // zero rows.
        groups = MetricReporter.harvest().get("Harvested");
        assertNull(groups.get("count"));
        assertEquals(0, groups.get("total").get(0).get("rows"));
    }

    @Test
    public void parametersThatCameFirstAreAppliedAtRegisterAndDisableTheHarvest() {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("enable", "false");
        parameters.put("depth", "4");
        // Parameters published for "Early" before the collector exists are held and applied when
        // it registers.
        CollectorManager.updateParameters(Collections.singletonMap("Early", parameters));
        TestCollector collector = new TestCollector("Early");
        CountAggregator aggregator = new CountAggregator();
        collector.addModelAggregator(aggregator);
        collector.register();
        assertEquals("4", collector.parameters.get("depth"));
        // enable=false turns off both the collector and its aggregator, and the harvest has no
        // entry for it.
        assertFalse(collector.isEnable());
        assertFalse(aggregator.isEnable());
        assertFalse(MetricReporter.harvest().containsKey("Early"));
    }

    @Test
    public void samplingParametersThatAreRemovedNoLongerApply() {
        TraceSampler sampler = new TraceSampler();
        SpanEvent failed = new SpanEvent("trace", "1", "1");
        failed.setSource("/D/fail");
        failed.setHasError(true);
        sampler.parseParameter(Collections.singletonMap("tailSamplingPolicies",
                "[{\"policyId\": 1, \"urlFilter\": \"/D/**\", \"errorSamplingRate\": 0}]"));
        assertFalse(sampler.keep(failed));
        // An empty parameter map clears the policy, and the failed event is kept again.
        sampler.parseParameter(Collections.<String, String>emptyMap());
        assertTrue(sampler.keep(failed));
    }

    @Test
    public void serverParametersKeepObjectsAsJsonText() {
        // Scalars become their text; arrays and objects become compact JSON text with no spaces.
        Map<String, Map<String, String>> parameters =
                MetricReporter.parseParameters("{\"Url\": {\"enable\": false, \"range\": [1, 2], \"stats\": {\"threshold\": 5}}}");
        assertEquals("false", parameters.get("Url").get("enable"));
        assertEquals("[1,2]", parameters.get("Url").get("range"));
        assertEquals("{\"threshold\":5}", parameters.get("Url").get("stats"));
    }
}
