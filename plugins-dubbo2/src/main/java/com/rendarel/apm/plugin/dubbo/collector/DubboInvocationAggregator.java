/*
 * Collects per-method Dubbo call statistics keyed by service unique name plus method, and decides
 * which calls are sampled for tracing. A call starts with onStart, which returns a start timestamp
 * (0 when disabled), and ends with onResponse or onError carrying that timestamp; a zero start
 * makes those later calls do nothing. sample() counts each invocation and picks a strategy from
 * the per-method sample config, and automatic mode favours methods flagged as erroring or slow.
 * harvest resets the interval counters. afterHarvest builds a merged total row and rebuilds the
 * error and slow lists that the next interval's sampling reads.
 */
package com.rendarel.apm.plugin.dubbo.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.collector.api.PrimaryKey;
import com.rendarel.apm.bootstrap.config.Stats;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.bootstrap.sample.SampleConfig;
import com.rendarel.apm.bootstrap.sample.SampleType;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;
import com.rendarel.apm.plugin.dubbo.collector.constant.DubboTags;
import com.rendarel.apm.plugin.dubbo.collector.sampling.DubboSampleStatsConfig;
import com.rendarel.apm.plugin.dubbo.collector.sampling.MethodConfig;
import com.rendarel.apm.plugin.dubbo.collector.sampling.MethodPattern;
import com.rendarel.apm.plugin.dubbo.collector.utils.DubboCollectorUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class DubboInvocationAggregator extends MultiPrimaryKeyAggregator<DubboInvocationStats> {

    private static final String MODEL_NAME_DETAIL = "invocation";

    private static final String AGGREGATE_KEY_TOTAL = "total";

    private static final String SOURCE_KEY = "source";

    private static final Logger LOGGER = LogFactory.getLogger();

    /**
     * Calls admitted by sampling in the current interval across all methods, reset in harvest;
     * also the fallback counter when a method has no stats.
     */
    private final AtomicInteger sampleCount = new AtomicInteger(0);

    /**
     * Every sample() call in the current interval, reset in harvest.
     */
    private final AtomicInteger invokeCount = new AtomicInteger(0);

    private final DubboSampleStatsConfig sampleStatsConfig = new DubboSampleStatsConfig();

    /**
     * Keys whose max time exceeded the slow threshold without errors in the last harvested
     * interval; afterHarvest replaces the whole list.
     */
    private List<PrimaryKey> slowMethod = new ArrayList<PrimaryKey>();

    /**
     * Keys with at least one error in the last harvested interval; afterHarvest replaces the whole
     * list.
     */
    private List<PrimaryKey> errorMethod = new ArrayList<PrimaryKey>();

    @Override
    protected int primaryKeyLength() {
        return 2;
    }

    @Override
    protected List<String> primaryKey() {
        // The key names follow the same order as the PrimaryKey(serviceUniqueName, method) values
        // built below.
        return Arrays.asList(DubboTags.serviceUniqueName.name(), DubboTags.method.name());
    }

    @Override
    protected Class<DubboInvocationStats> getValueType() {
        return DubboInvocationStats.class;
    }

    @Override
    public String getName() {
        return MODEL_NAME_DETAIL;
    }

    /**
     * 方法拦截，开始时
     * 
     * @param serviceUniqueName
     *            调用的接口
     * @param method
     *            调用的方法
     * @return 开始时间戳，未启用时返回0
     */
    public long onStart(String serviceUniqueName, String method) {
        if (!isEnable()) {
            return 0L;
        }
        PrimaryKey pk = new PrimaryKey(serviceUniqueName, method);
        DubboInvocationStats sectionStats = (DubboInvocationStats) getValue(pk);
        // This start value is what onResponse and onError later expect as startTime.
        long start = sectionStats.onStart();
        return start;
    }

    /**
     * 通用
     * 
     * @param th
     * 
     * @param startTime
     * @param traceId
     * @param serviceUniqueName
     * @param method
     * @return 如果进行了回调，返回true
     */
    public boolean onError(Throwable th, long startTime, String traceId, String serviceUniqueName, String method) {
        if (!isEnable()) {
            return false;
        }
        PrimaryKey pk = new PrimaryKey(serviceUniqueName, method);
        DubboInvocationStats stat = (DubboInvocationStats) getValue(pk);
        // A startTime of 0 means onStart ran while disabled, so no error is recorded and false is
        // returned.
        if (stat != null && startTime > 0) {
            stat.onError(th, traceId);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 通过
     * 
     * @param startTime
     * @param traceId
     */
    public void onResponse(long startTime, String traceId, String serviceUniqueName, String method) {
        if (!isEnable()) {
            return;
        }
        PrimaryKey pk = new PrimaryKey(serviceUniqueName, method);
        DubboInvocationStats stat = (DubboInvocationStats) getValue(pk);
        if (stat != null && startTime > 0) {
            // The stats object computes the elapsed time itself from startTime and the current
            // nanoTime.
            stat.onResponse(startTime, traceId);
        }
    }

    @Override
    public boolean sample(String serviceUniqueName, String method) {
        // The count rises before the exclusion check, so excluded calls still enlarge the
        // denominator that percentage sampling uses when a method has no stats.
        invokeCount.addAndGet(1);
        PrimaryKey pk = new PrimaryKey(serviceUniqueName, method);

        String group = DubboCollectorUtil.parseGroup(serviceUniqueName);
        String service = DubboCollectorUtil.parseService(serviceUniqueName);
        String version = DubboCollectorUtil.parserVersion(serviceUniqueName);

        // 方法黑名单
        if (sampleStatsConfig.isExclude(group, service, version, method)) {
            return false;
        }
        SampleConfig sampleConfig = sampleStatsConfig.getSampleConfig(group, service, version, method);
        String type = sampleConfig.getSampleType();

        // A config without a type falls back to automatic sampling.
        if (type == null) {
            type = SampleType.automatic.value();
        }

        if (SampleType.automatic.value().equals(type)) {
            // Error keys are checked first, so they draw on the error budget; afterHarvest puts a
            // key in at most one of the two lists.
            if (getErrorMethod().contains(pk)) {
                return resolveSampleStat(pk, sampleStatsConfig.errorRequestTraceCounStats);
            } else if (getSlowMethod().contains(pk)) {
                return resolveSampleStat(pk, sampleStatsConfig.slowRequestTraceCountStats);
            } else {
                return resolveSampleStat(pk, sampleStatsConfig.requestTraceCountStats);
            }

        } else if (SampleType.all.value().equals(type)) {
            return true;
        } else if (SampleType.frequency.value().equals(type)) {
            return sampleFrequency(pk, sampleConfig);
        } else if (SampleType.percentage.value().equals(type)) {
            return samplePercentage(pk, sampleConfig);
        } else {
            // An unrecognised sample type never samples.
            return false;
        }

    }

    /**
     * Admits a call unless the global count exceeds the stats threshold and this method's count
     * also exceeds its per-method minimum, so each method keeps a few samples after the global
     * budget is spent. With threshold 100 and minPerUrl 5, the 101st global sample passes if it is
     * the 3rd for its method and is refused if it is the 6th.
     */
    private boolean resolveSampleStat(PrimaryKey pk, Stats stats) {
        DubboInvocationStats invocationStats = obtainValue(pk);
        // Without stats for the key, automatic sampling refuses the call.
        if (invocationStats == null) {
            return false;
        }
        int inSampleCount = sampleCount.addAndGet(1);
        int perSampleCount = invocationStats.getSampleCount().addAndGet(1);
        if (inSampleCount > stats.getThreshold() && perSampleCount > stats.getMinPerUrl()) {
            // Rolling back both increments keeps the counters equal to admitted samples only.
            sampleCount.decrementAndGet();
            invocationStats.getSampleCount().decrementAndGet();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Admits while the incremented count stays below periodCount, so at most periodCount - 1 calls
     * pass per interval: with periodCount 3 the first two pass and the third is refused and rolled
     * back. It uses the method's counter when stats exist, and the shared global counter
     * otherwise.
     */
    private boolean sampleFrequency(PrimaryKey pk, SampleConfig sampleConfig) {
        DubboInvocationStats invocationStats = obtainValue(pk);
        AtomicInteger sampleCount;
        if (invocationStats != null) {
            sampleCount = invocationStats.getSampleCount();
        } else {
            sampleCount = this.sampleCount;
        }
        int frequencySampleCount = sampleCount.addAndGet(1);
        if (frequencySampleCount < sampleConfig.getPeriodCount()) {
            return true;
        } else {
            sampleCount.decrementAndGet();
            return false;
        }
    }

    /**
     * Admits while samples*100/invocations stays under the configured percentage, with integer
     * division. With percentage 10, 20 invocations and 1 prior sample, (2*100)/20 = 10 is not
     * below 10, so the call is refused and the count goes back to 1.
     */
    private boolean samplePercentage(PrimaryKey pk, SampleConfig sampleConfig) {
        DubboInvocationStats invocationStats = obtainValue(pk);
        AtomicInteger sampleCount;
        long invokeCount;
        if (invocationStats != null) {
            sampleCount = invocationStats.getSampleCount();
            // Per-method invocations are the stats' own count since its last harvest, not this
            // aggregator's invokeCount.
            invokeCount = invocationStats.getInvokeCount();
        } else {
            sampleCount = this.sampleCount;
            invokeCount = this.invokeCount.get();
        }
        int percentageSampleCount = sampleCount.addAndGet(1);
        if (percentageSampleCount * 100 / invokeCount < sampleConfig.getPercentage()) {
            return true;
        } else {
            sampleCount.decrementAndGet();
            return false;
        }
    }

    private List<PrimaryKey> getSlowMethod() {
        return slowMethod;
    }

    private void setSlowMethod(List<PrimaryKey> slowMethod) {
        this.slowMethod = slowMethod;
    }

    private List<PrimaryKey> getErrorMethod() {
        return errorMethod;
    }

    private void setErrorMethod(List<PrimaryKey> errorMethod) {
        this.errorMethod = errorMethod;
    }

    @Override
    public void parseParameters(Map<String, String> parameters) {
        // Each setting is applied only when present, and the threshold only when positive, so
        // absent keys keep the values already configured.
        Integer slowRequestThreshold = ParameterParseUtil.getParameterValue(parameters, "dubboSlowRequestThreshold",
                Integer.class);

        if (slowRequestThreshold != null && slowRequestThreshold > 0) {
            this.sampleStatsConfig.setSlowRequestThreshold(slowRequestThreshold);
        }

        Stats slowTraceCountStats = ParameterParseUtil.getParameterValue(parameters, "slowTraceCountStats",
                Stats.class);

        if (slowTraceCountStats != null) {
            this.sampleStatsConfig.setSlowRequestTraceCountStats(slowTraceCountStats);
        }

        Stats errorTraceCountStats = ParameterParseUtil.getParameterValue(parameters, "errorTraceCountStats",
                Stats.class);

        if (errorTraceCountStats != null) {
            this.sampleStatsConfig.setErrorRequestTraceCounStats(errorTraceCountStats);
        }

        Stats traceCountStats = ParameterParseUtil.getParameterValue(parameters, "traceCountStats", Stats.class);

        if (traceCountStats != null) {
            this.sampleStatsConfig.setRequestTraceCountStats(traceCountStats);
        }

        MethodConfig methodConfig = ParameterParseUtil.getParameterValue(parameters, "DefaultSampleConfig",
                MethodConfig.class);

        if (methodConfig != null) {
            this.sampleStatsConfig.setDefaultSampleConfig(methodConfig);
        }

        // An empty map or list is ignored like a missing one and leaves the earlier include or
        // exclude list in place.
        Map includeMap = ParameterParseUtil.getParameterValue(parameters, "specMethods", Map.class, null);

        if (includeMap != null && includeMap.size() > 0) {
            this.sampleStatsConfig.setIncludeList(includeMap);
        }

        List<MethodPattern> excludeList = ParameterParseUtil.getParameterValue(parameters, "excludeMethods",
                List.class, MethodPattern.class);

        if (excludeList != null && excludeList.size() > 0) {
            this.sampleStatsConfig.setExcludeList(excludeList);
        }

        // Range settings reach only stats objects that exist at this point.
        for (DubboInvocationStats stats : valueStats.values()) {
            stats.parseRange(parameters);
        }

    }

    @Override
    public List<MonitorDataRow> harvest() {
        // Global counters reset here; per-method sample counts are cleared in
        // DubboInvocationStats.harvest.
        sampleCount.set(0);
        invokeCount.set(0);
        return super.harvest();
    }

    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
        Map<String, List<MonitorDataRow>> result = new HashMap<String, List<MonitorDataRow>>(1);
        // With nothing collected an empty map is returned, and the slow and error lists keep their
        // previous contents.
        if (collected == null || collected.isEmpty()) {
            return result;
        }

        // Each row gets a source key built from its service and method, and its metrics are merged
        // into one total row published under "total".
        MonitorDataRow totalDataRow = new MonitorDataRow();
        for (MonitorDataRow row : collected) {
            row.put(SOURCE_KEY, DubboCollectorUtil.buildSourceKey((String) row.get(DubboTags.serviceUniqueName.name()),
                    (String) row.get(DubboTags.method.name())));
            DubboInvocationStats.merge(row, totalDataRow);
        }
        List<MonitorDataRow> totalRows = new ArrayList<MonitorDataRow>();
        totalRows.add(totalDataRow);
        result.put(AGGREGATE_KEY_TOTAL, totalRows);
        List<PrimaryKey> slowMethod = new ArrayList<PrimaryKey>();
        List<PrimaryKey> errorMethod = new ArrayList<PrimaryKey>();

        for (MonitorDataRow monitorDataRow : collected) {
            String serviceUniqueName = (String) monitorDataRow.get(DubboTags.serviceUniqueName.name());
            String group = DubboCollectorUtil.parseGroup(serviceUniqueName);
            String service = DubboCollectorUtil.parseService(serviceUniqueName);
            String version = DubboCollectorUtil.parserVersion(serviceUniqueName);
            String method = (String) monitorDataRow.get(DubboTags.method.name());
            PrimaryKey pk = new PrimaryKey(serviceUniqueName, method);
            // The harvested rows must carry errorCount and maxTime as Long values for these casts.
            long errorCount = (Long) monitorDataRow.get("errorCount");
            long maxTime = (Long) monitorDataRow.get("maxTime");
            int slowRequestThreshold = sampleStatsConfig.getSlowRequestThreshold(group, service, version, method);
            // A key with errors goes only to the error list, even if it was also slow. With no
            // errors, a threshold of 500 and a maxTime of 800 put the key on the slow list.
            if (errorCount > 0) {
                errorMethod.add(pk);
            } else if (maxTime > slowRequestThreshold) {
                slowMethod.add(pk);
            }
        }
        // Swapping in both new lists makes the next interval's automatic sampling favour exactly
        // the keys flagged in this one.
        setSlowMethod(slowMethod);
        setErrorMethod(errorMethod);
        return result;
    }

}
