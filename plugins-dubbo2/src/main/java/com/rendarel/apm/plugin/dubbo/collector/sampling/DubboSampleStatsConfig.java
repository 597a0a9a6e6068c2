/*
 * Holds the sampling settings of one aggregator in volatile fields that setters replace whole, so
 * reader threads see either the old or the new value without locking. setIncludeList turns parsed
 * JSON maps into MethodConfig entries keyed by source key. getSampleConfig and
 * getSlowRequestThreshold rebuild that key from group, service, version and method, falling back
 * to the default rule and then to the aggregator's threshold. isExclude checks the exclude
 * patterns in list order.
 */
package com.rendarel.apm.plugin.dubbo.collector.sampling;

import com.rendarel.apm.bootstrap.config.Stats;
import com.rendarel.apm.bootstrap.sample.SampleConfig;
import com.rendarel.apm.plugin.dubbo.collector.utils.DubboCollectorUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The trace sampling settings of one DubboInvocationAggregator: the sampling budgets of a period
 * (error, slow and other methods), the slow request threshold, the default sampling rule, the rules
 * of single methods ("specMethods", keyed by source key, "group/interface:version/method") and the
 * methods never sampled.
 */
public class DubboSampleStatsConfig {

    private static final int SLOW_REQUEST_THRESHOLD_DEFAULT = 1000;

    public volatile Stats errorRequestTraceCounStats = new Stats();

    public volatile Stats slowRequestTraceCountStats = new Stats();

    public volatile Stats requestTraceCountStats = new Stats();

    private volatile int slowRequestThreshold = SLOW_REQUEST_THRESHOLD_DEFAULT;

    private volatile MethodConfig defaultSampleConfig = new MethodConfig();

    private volatile Map<String, MethodConfig> includeList = new HashMap<String, MethodConfig>();

    private volatile List<MethodPattern> excludeList = new ArrayList<MethodPattern>();

    public void setSlowRequestThreshold(int slowRequestThreshold) {
        this.slowRequestThreshold = slowRequestThreshold;
    }

    public void setSlowRequestTraceCountStats(Stats stats) {
        this.slowRequestTraceCountStats = stats;
    }

    public void setErrorRequestTraceCounStats(Stats stats) {
        this.errorRequestTraceCounStats = stats;
    }

    public void setRequestTraceCountStats(Stats stats) {
        this.requestTraceCountStats = stats;
    }

    public void setDefaultSampleConfig(MethodConfig defaultSampleConfig) {
        this.defaultSampleConfig = defaultSampleConfig;
    }

    /**
     * @param includeMap source key to the JSON object of a MethodConfig
     */
    public void setIncludeList(Map<?, ?> includeMap) {
        // A new map is filled and only assigned at the end, so readers never see a half-filled
        // map, and a failure partway keeps the old one.
        Map<String, MethodConfig> include = new HashMap<String, MethodConfig>();
        for (Map.Entry<?, ?> entry : includeMap.entrySet()) {
            if (!(entry.getValue() instanceof Map)) {
                continue;
            }
            Map<?, ?> value = (Map<?, ?>) entry.getValue();
            MethodConfig config = new MethodConfig();
            config.setSampleType(string(value.get("sampleType")));
            config.setPercentage(string(value.get("percentage")));
            config.setPeriodCount(string(value.get("periodCount")));
            String threshold = string(value.get("slowRequestThreshold"));
            if (threshold != null) {
                // The value may be a number or text; parseDouble followed by the cast truncates,
                // so "1500" gives 1500 and 1500.9 gives 1500. Text that is not a number throws
                // NumberFormatException.
                config.setSlowRequestThreshold((int) Double.parseDouble(threshold));
            }
            include.put(String.valueOf(entry.getKey()), config);
        }
        this.includeList = include;
    }

    public void setExcludeList(List<MethodPattern> excludeList) {
        this.excludeList = excludeList;
    }

    public boolean isExclude(String group, String service, String version, String method) {
        for (MethodPattern pattern : excludeList) {
            if (pattern.matches(group, service, version, method)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the method's rule, else the default one
     */
    public SampleConfig getSampleConfig(String group, String service, String version, String method) {
        MethodConfig config = includeList.get(key(group, service, version, method));
        // An entry without a sample type counts as absent here, yet its slow threshold still
        // applies in getSlowRequestThreshold.
        return config != null && config.getSampleType() != null ? config : defaultSampleConfig;
    }

    /**
     * @return the method's slow request threshold (ms), else the default rule's, else the aggregator's
     */
    public int getSlowRequestThreshold(String group, String service, String version, String method) {
        MethodConfig config = includeList.get(key(group, service, version, method));
        if (config != null && config.getSlowRequestThreshold() != null) {
            return config.getSlowRequestThreshold();
        }
        Integer threshold = defaultSampleConfig.getSlowRequestThreshold();
        // Example: with no method entry and no default threshold, the result is the aggregator's
        // value, 1000 ms unless setSlowRequestThreshold changed it.
        return threshold != null ? threshold : slowRequestThreshold;
    }

    private static String key(String group, String service, String version, String method) {
        // Example: group "g", service "a.Api", version "1.0" and method "say" give
        // "g/a.Api:1.0/say"; with group and version empty the key is "a.Api/say". buildServiceKey
        // takes the service first.
        return DubboCollectorUtil.buildSourceKey(DubboCollectorUtil.buildServiceKey(service, group, version), method);
    }

    private static String string(Object value) {
        // JSON numbers arrive as Double; whole values lose the fraction, so 10.0 becomes "10" and
        // not "10.0", while 12.5 stays "12.5".
        if (value instanceof Double && ((Double) value) == Math.rint((Double) value)) {
            return String.valueOf(((Double) value).longValue());
        }
        return value == null ? null : String.valueOf(value);
    }
}
