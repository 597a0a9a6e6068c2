/*
 * Provider-side detail aggregator built on UrlAggregator, keeping one UrlStats per (qualified
 * name, method) pair. parseParameters maps the cse-prefixed settings onto slow thresholds,
 * trace-count policies, sampling, body capture, exclusions, per-URL slow thresholds, biz-code
 * rules and response-time ranges. For each request, onStart stores the stats, start time and key
 * in the context map, and onThrowable may add an error flag. onFinally reads them back, records
 * the result and clears the map. A 404 removes the entry unless that entry has already seen a
 * non-404 response.
 */
package com.rendarel.apm.plugin.cse.collector.provider;

import com.rendarel.apm.bootstrap.collector.api.AbstractPrimaryKeyValueAggregator;
import com.rendarel.apm.bootstrap.collector.api.PrimaryKey;
import com.rendarel.apm.bootstrap.config.Stats;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.bootstrap.plugin.common.url.UrlAggregator;
import com.rendarel.apm.bootstrap.plugin.common.url.UrlSlowRequestThreshold;
import com.rendarel.apm.bootstrap.plugin.common.url.UrlStats;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;
import com.rendarel.apm.plugin.cse.collector.provider.config.CSEStatsConfig;
import com.rendarel.apm.plugin.cse.collector.provider.config.ExcludePattern;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 提供方detail采集
 * 
 */
public class CSEProviderDetailAggregator extends UrlAggregator<UrlStats> {

    private static final Logger LOG = LogFactory.getLogger();

    private static String cse_tag_qualifiedName = "qualifiedName";

    private static String cse_tag_method = "method";

    private static String cse_tag_stats = "csestats";

    private static String cse_tag_start = "csestart";

    private static String cse_tag_pk = "csepk";

    private static String cse_tag_error = "cseerror";

    @Override
    public String getName() {
        return "detail";
    }

    @Override
    public String getUrlKey() {
        // The qualifiedName column serves as the URL key for the base class.
        return cse_tag_qualifiedName;
    }

    @Override
    protected int primaryKeyLength() {
        return 2;
    }

    @Override
    protected List<String> primaryKey() {
        return Arrays.asList(cse_tag_qualifiedName, cse_tag_method);
    }

    @Override
    protected Class<UrlStats> getValueType() {
        return UrlStats.class;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void parseParameters(Map<String, String> parameters) {
        // A null map is replaced with an empty one, so every lookup below runs against a map
        // instead of null.
        if (parameters == null) {
            parameters = new HashMap<String, String>();
        }

        // 慢请求阈值
        Integer slowRequestThreshold =
                (Integer) ParameterParseUtil.getParameterValue(parameters,
                        "cseSlowRequestThreshold", Integer.class);
        setSlowRequestThreshold(slowRequestThreshold);

        // 慢请求追踪统计策略
        Stats slowRequestTraceCountStats =
                (Stats) ParameterParseUtil.getParameterValue(parameters,
                        "cseSlowRequestTraceCountStats", Stats.class);
        setSlowRequestTraceCountStats(slowRequestTraceCountStats);

        // 错误请求追踪统计策略
        Stats errorRequestTraceCounStats =
                (Stats) ParameterParseUtil.getParameterValue(parameters,
                        "cseErrorRequestTraceCounStats", Stats.class);
        setErrorRequestTraceCounStats(errorRequestTraceCounStats);

        // 请求追踪统计
        Stats requestTranceCountStats =
                (Stats) ParameterParseUtil.getParameterValue(parameters,
                        "cseRequestTranceCountStats", Stats.class);
        setRequestTranceCountStats(requestTranceCountStats);

        // 采样配置
        String sampType =
                (String) ParameterParseUtil.getParameterValue(parameters, "cseSampleType",
                        String.class);
        String percentage =
                (String) ParameterParseUtil.getParameterValue(parameters, "csePercentage",
                        String.class);
        String periodCount =
                (String) ParameterParseUtil.getParameterValue(parameters, "csePeriodCount",
                        String.class);
        // These sampling settings go into the aggregator's global sample config, which
        // CSESampleFilter falls back to.
        getSampleConfig().setPercentage(percentage);
        getSampleConfig().setPeriodCount(periodCount);
        getSampleConfig().setSampleType(sampType);

        // 是否抓取body详情
        Boolean bodyDetail =
                (Boolean) ParameterParseUtil.getParameterValue(parameters, "cseBodyDetail",
                        Boolean.class);
        // Body capture, exclusions and biz-code settings are kept in the static CSEStatsConfig,
        // not on this aggregator.
        CSEStatsConfig.setBodyDetail(bodyDetail);
        // body长度
        Integer bodyLength =
                (Integer) ParameterParseUtil.getParameterValue(parameters, "cseBodyLength",
                        Integer.class);
        CSEStatsConfig.setBodyLength(bodyLength);

        // 不需要采样配置
        List<ExcludePattern> excludeArray =
                (List<ExcludePattern>) ParameterParseUtil.getParameterValue(parameters,
                        "cseExclude", List.class, ExcludePattern.class);
        CSEStatsConfig.setExcludeUrlList(excludeArray);

        // 区分url的慢请求阈值
        List<UrlSlowRequestThreshold> urlSlowRequestThresholds =
                (List<UrlSlowRequestThreshold>) ParameterParseUtil.getParameterValue(parameters,
                        "cseurlSlowRequestThreshold", List.class, UrlSlowRequestThreshold.class);
        setUrlSlowRequestThresholds(urlSlowRequestThresholds);

        // bizCode配置
        Integer bizCodeLength =
                (Integer) ParameterParseUtil.getParameterValue(parameters, "cseBizCodeLength",
                        Integer.class);
        CSEStatsConfig.setBizCodeLength(bizCodeLength);
        String[] bizCodeFields =
                (String[]) ParameterParseUtil.getParameterValue(parameters, "cseBizCodeFields",
                        String[].class);
        CSEStatsConfig.setBizCodeFields(bizCodeFields);
        String[] bizCodeRightValues =
                (String[]) ParameterParseUtil.getParameterValue(parameters, "cseBizCodeRightValues",
                        String[].class);
        CSEStatsConfig.setBizCodeRightValues(bizCodeRightValues);

        // 友好区间
        int[] range =
                (int[]) ParameterParseUtil.getParameterValue(parameters, "cseRange", int[].class);
        // Only an array of exactly five bounds is accepted; any other length, such as four, falls
        // back to the default ranges.
        if (range != null && range.length == 5) {
            setRanges(range);
        } else {
            setRanges(AbstractPrimaryKeyValueAggregator.getDefaultRanges());
        }

    }

    public void onStart(String quri, String method, String cluterId) {
        // When disabled, nothing is put into the context, so onThrowable finds no stats and
        // returns.
        if (!isEnable) {
            return;
        }
        // The key object is kept in the context so that a 404 in onFinally removes exactly this
        // entry.
        PrimaryKey pk = new PrimaryKey(new String[] {quri, method});
        UrlStats stats = getValue(pk);
        long nanos = stats.onStart();
        // The cluster id is passed to setIsRoot on the stats.
        stats.setIsRoot(cluterId);
        Map<String, Object> map = getContextMap();
        map.put(cse_tag_stats, stats);
        map.put(cse_tag_start, nanos);
        map.put(cse_tag_pk, pk);
    }

    public long onFinally(int code, String url, boolean error, boolean exception) {
        if (!isEnable) {
            return 0;
        }

        Map<String, Object> map = getContextMap();
        // onThrowable在出现异常时写入错误标记
        if (Boolean.TRUE.equals(getContextValue(map, cse_tag_error))) {
            error = true;
        }
        UrlStats stats = getContextValue(map, cse_tag_stats);
        Long start = getContextValue(map, cse_tag_start);
        long nanos = 0;
        // Without both values the duration stays 0, which the collector treats as a signal to skip
        // its further updates.
        if ((stats != null) && (start != null)) {
            nanos = stats.onFinally(start, url, error, exception);
        }
        // 404处理
        if (code == 404) {
            PrimaryKey pk = getContextValue(map, cse_tag_pk);
            if (pk != null) {
                // has200 is set by any non-404 completion, so a first 404 removes the entry while
                // a 404 after a 200 keeps it.
                if ((null != stats) && !stats.has200) {
                    removeValue(pk);
                }
            }
        } else {
            if (null != stats) {
                stats.has200 = true;
            }
        }
        // The context is cleared on every path, so the next request on this context starts empty.
        map.clear();
        return nanos;
    }

    public void onThrowable(Throwable th) {
        if (!isEnable) {
            return;
        }
        Map<String, Object> map = getContextMap();
        UrlStats stats = getContextValue(map, cse_tag_stats);
        // The error flag is set only while a request is open; without stats it is dropped.
        if (stats == null) {
            return;
        }
        map.put(cse_tag_error, true);
    }

}
