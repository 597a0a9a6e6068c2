package com.rendarel.apm.bootstrap.plugin.common.url;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.collector.api.StatsBase;
import com.rendarel.apm.bootstrap.config.Stats;
import com.rendarel.apm.bootstrap.sample.SampleConfig;
import com.rendarel.apm.bootstrap.sample.SampleType;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An aggregator of entry points (urls, methods, topics...) that also decides which calls are
 * traced. A source is the value of the {@link #getUrlKey()} column. In automatic sampling, the
 * sources that failed in the last period use the error quota, those slower than their slow
 * request threshold the slow quota, the others the normal quota; quotas and counts restart at each
 * harvest.
 */
public abstract class UrlAggregator<T extends StatsBase> extends MultiPrimaryKeyAggregator<T> {

    /**
     * Slow request threshold, in milliseconds, when none is configured.
     */
    public static final int DEFAULT_SLOW_REQUEST_THRESHOLD = 2000;

    private final SampleConfig sampleConfig = new SampleConfig();

    /**
     * The setter replaces the whole map and never changes it in place, so readers never see a
     * half-built map.
     */
    private volatile Map<String, UrlSlowRequestThreshold> urlSlowRequestThresholds =
            Collections.<String, UrlSlowRequestThreshold>emptyMap();

    private volatile int slowRequestThreshold = DEFAULT_SLOW_REQUEST_THRESHOLD;

    private volatile Stats slowRequestTraceCountStats = new Stats();

    private volatile Stats errorRequestTraceCounStats = new Stats();

    private volatile Stats requestTranceCountStats = new Stats();

    /**
     * Calls sampled in this period, by source.
     */
    private final ConcurrentMap<String, AtomicInteger> sampleCounts = new ConcurrentHashMap<String, AtomicInteger>();

    /**
     * Calls asked about in this period, by source.
     */
    private final ConcurrentMap<String, AtomicInteger> invokeCounts = new ConcurrentHashMap<String, AtomicInteger>();

    /**
     * Both sets are replaced whole after each harvest and read by sample without locking. A source
     * is in at most one of them.
     */
    private volatile Set<String> errorSources = Collections.<String>emptySet();

    private volatile Set<String> slowSources = Collections.<String>emptySet();

    /**
     * @return the name of the key column that holds the source
     */
    public abstract String getUrlKey();

    /**
     * The rule for sources without their own; parameters change it in place.
     */
    public SampleConfig getSampleConfig() {
        return sampleConfig;
    }

    /**
     * @return the per-url thresholds and sampling rules, by url
     */
    public Map<String, UrlSlowRequestThreshold> getUrlSlowRequestThresholds() {
        return urlSlowRequestThresholds;
    }

    public void setUrlSlowRequestThresholds(List<UrlSlowRequestThreshold> thresholds) {
        Map<String, UrlSlowRequestThreshold> map = new HashMap<String, UrlSlowRequestThreshold>();
        if (thresholds != null) {
            for (UrlSlowRequestThreshold threshold : thresholds) {
                // Entries without a url are dropped; for a repeated url, the last entry wins.
                if (threshold != null && threshold.getUrl() != null) {
                    map.put(threshold.getUrl(), threshold);
                }
            }
        }
        urlSlowRequestThresholds = map;
    }

    /**
     * @param threshold in milliseconds; null restores the default
     */
    public void setSlowRequestThreshold(Integer threshold) {
        slowRequestThreshold = threshold == null ? DEFAULT_SLOW_REQUEST_THRESHOLD : threshold;
    }

    /**
     * @return the slow request threshold of url, in milliseconds
     */
    public int getSlowRequestThreshold(String url) {
        UrlSlowRequestThreshold own = url == null ? null : urlSlowRequestThresholds.get(url);
        // Only a positive own threshold counts: own 500 gives 500, while own 0 gives the global
        // value (2000 by default).
        if (own != null && own.getThreshold() > 0) {
            return own.getThreshold();
        }
        return slowRequestThreshold;
    }

    public void setSlowRequestTraceCountStats(Stats stats) {
        // Null becomes a fresh Stats, so sampling never meets a null quota.
        slowRequestTraceCountStats = stats == null ? new Stats() : stats;
    }

    public void setErrorRequestTraceCounStats(Stats stats) {
        errorRequestTraceCounStats = stats == null ? new Stats() : stats;
    }

    public void setRequestTranceCountStats(Stats stats) {
        requestTranceCountStats = stats == null ? new Stats() : stats;
    }

    /**
     * Whether a call of source is traced, by the rule config (null: automatic).
     *
     * @param detail the second part of the call's key (http method, trace id, parameters...), not
     *            used here
     */
    public boolean sample(String source, String detail, SampleConfig config) {
        // Counted for every rule type and before the decision, so the percentage rule includes
        // this call.
        int invokes = counter(invokeCounts, source).incrementAndGet();
        String type = config == null ? null : config.getSampleType();
        // A null config or a null sample type means automatic.
        if (type == null || SampleType.automatic.value().equals(type)) {
            Stats stats;
            // The error quota is checked first.
            if (errorSources.contains(source)) {
                stats = errorRequestTraceCounStats;
            } else if (slowSources.contains(source)) {
                stats = slowRequestTraceCountStats;
            } else {
                stats = requestTranceCountStats;
            }
            return sampleByQuota(source, stats);
        }
        if (SampleType.all.value().equals(type)) {
            return true;
        }
        AtomicInteger sampled = counter(sampleCounts, source);
        if (SampleType.frequency.value().equals(type)) {
            // Example: periodCount 3 traces the first three calls of the period. A refused call
            // undoes its increment, so the counter stays equal to the calls traced. Because the
            // increment comes first, two concurrent callers never both take the last slot.
            if (sampled.incrementAndGet() <= config.getPeriodCount()) {
                return true;
            }
            sampled.decrementAndGet();
            return false;
        }
        if (SampleType.percentage.value().equals(type)) {
            // Sampled while the share of sampled calls stays below the percentage.
            if ((long) sampled.get() * 100 < (long) config.getPercentage() * invokes) {
                sampled.incrementAndGet();
                return true;
            }
            return false;
        }
        // An unknown sample type traces nothing.
        return false;
    }

    /**
     * Past the quota's threshold, only sources with fewer than minPerUrl samples are traced.
     */
    private boolean sampleByQuota(String source, Stats stats) {
        AtomicInteger sampled = counter(sampleCounts, source);
        // Both counters are taken first and given back on refusal, so concurrent callers cannot
        // pass on the same slot. Example: threshold 100, minPerUrl 2. Once 100 samples are used, a
        // source with 1 sample still gets a second, and a source with 2 gets none.
        int total = stats.sampleCount.incrementAndGet();
        int perSource = sampled.incrementAndGet();
        if (total > stats.getThreshold() && perSource > stats.getMinPerUrl()) {
            stats.sampleCount.decrementAndGet();
            sampled.decrementAndGet();
            return false;
        }
        return true;
    }

    private static AtomicInteger counter(ConcurrentMap<String, AtomicInteger> counters, String source) {
        // ConcurrentHashMap takes no null key, so a null source shares the "" counter.
        String key = source == null ? "" : source;
        AtomicInteger counter = counters.get(key);
        if (counter == null) {
            AtomicInteger created = new AtomicInteger(0);
            // putIfAbsent keeps the first counter stored, so racing callers all count on the same
            // one.
            counter = counters.putIfAbsent(key, created);
            if (counter == null) {
                counter = created;
            }
        }
        return counter;
    }

    /**
     * Starts a new sampling period, then harvests.
     */
    @Override
    public List<MonitorDataRow> harvest() {
        // The counters reset before super.harvest, and calls sampled from here on belong to the
        // new period. The source sets change only in afterHarvest.
        sampleCounts.clear();
        invokeCounts.clear();
        slowRequestTraceCountStats.sampleCount.set(0);
        errorRequestTraceCounStats.sampleCount.set(0);
        requestTranceCountStats.sampleCount.set(0);
        return super.harvest();
    }

    /**
     * Keeps the sources that failed or were slow in this period, for the next period's sampling.
     */
    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
        Set<String> errors = new HashSet<String>();
        Set<String> slows = new HashSet<String>();
        if (collected != null) {
            String urlKey = getUrlKey();
            for (MonitorDataRow row : collected) {
                Object source = row.get(urlKey);
                // Rows without a String source are skipped.
                if (!(source instanceof String)) {
                    continue;
                }
                Object errorCount = row.get("errorCount");
                Object maxTime = row.get("maxTime");
                // Errors take precedence, so a source is never in both sets. maxTime and the
                // threshold are both in milliseconds: a threshold of 2000 with maxTime 2500 makes
                // the source slow.
                if (errorCount instanceof Number && ((Number) errorCount).longValue() > 0) {
                    errors.add((String) source);
                } else if (maxTime instanceof Number
                        && ((Number) maxTime).longValue() > getSlowRequestThreshold((String) source)) {
                    slows.add((String) source);
                }
            }
        }
        // Sampling uses the new sets from the next call on.
        errorSources = errors;
        slowSources = slows;
        return null;
    }
}
