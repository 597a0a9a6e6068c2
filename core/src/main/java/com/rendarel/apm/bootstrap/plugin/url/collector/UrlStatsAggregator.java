/*
 * Keeps per-request statistics keyed by the pair (url, method) and reads its configuration from a
 * parameter map. parseParameters sets this aggregator's thresholds, sample settings and ranges,
 * and writes many values into the static UrlStatsConfig that UrlAnalysisUtils reads. For each
 * request on one thread, onStart stores the stats object, start time and key in the thread's
 * context map, and onThrowable may add an error flag. onFinally then reads those entries, records
 * the timing and clears the map. UrlStatsCollector drives these calls and reads the error flag
 * itself before calling onFinally.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector;

import com.rendarel.apm.bootstrap.collector.api.AbstractPrimaryKeyValueAggregator;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.PrimaryKey;
import com.rendarel.apm.bootstrap.config.Stats;
import com.rendarel.apm.bootstrap.plugin.common.url.UrlAggregator;
import com.rendarel.apm.bootstrap.plugin.common.url.UrlSlowRequestThreshold;
import com.rendarel.apm.bootstrap.plugin.common.url.UrlStats;
import com.rendarel.apm.bootstrap.plugin.url.collector.config.ExcludePattern;
import com.rendarel.apm.bootstrap.plugin.url.collector.config.UrlPattern;
import com.rendarel.apm.bootstrap.plugin.url.collector.config.UrlStatsConfig;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UrlStatsAggregator extends UrlAggregator<UrlStats> {

  /**
   * Keys for the thread's context map (stats, start, pk, error) and for the two primary key
   * columns (url, method); UrlStatsCollector reads tag_error and the literal "stats" by the same
   * strings.
   */
  static String tag_url = "url";
  static String tag_method = "method";
  static String tag_stats = "stats";
  static String tag_start = "start";
  static String tag_pk = "pk";
  static String tag_error = "error";

  @Override
  public String getName() {
    return UrlAggregatorEnum.url.name();
  }

  /**
   * Must agree with primaryKey below, which lists two columns.
   */
  @Override
  protected int primaryKeyLength() {
    return 2;
  }

  @Override
  protected List<String> primaryKey() {
    return Arrays.asList(tag_url, tag_method);
  }

  private void setStats(Map<String, String> parameters) {

    //慢请求阈值
    Integer slowRequestThreshold = (Integer) ParameterParseUtil.
        getParameterValue(parameters, "slowRequestThreshold", Integer.class);
    setSlowRequestThreshold(slowRequestThreshold);

    Stats slowRequestTraceCountStats = (Stats) ParameterParseUtil
        .getParameterValue(parameters, "slowRequestTraceCountStats", Stats.class);
    setSlowRequestTraceCountStats(slowRequestTraceCountStats);

    Stats errorRequestTraceCounStats = (Stats) ParameterParseUtil
        .getParameterValue(parameters, "errorRequestTraceCounStats", Stats.class);
    setErrorRequestTraceCounStats(errorRequestTraceCounStats);

    Stats requestTranceCountStats = (Stats) ParameterParseUtil
        .getParameterValue(parameters, "requestTranceCountStats", Stats.class);
    setRequestTranceCountStats(requestTranceCountStats);

  }

  /**
   * Mutates the object getSampleConfig() returns, the same getter UrlSampleFilter uses as its
   * fallback, instead of installing a new config.
   */
  private void setSampleConfig(Map<String, String> parameters) {
    String sampType = (String) ParameterParseUtil.
        getParameterValue(parameters, "sampleType", String.class);
    String percentage = (String) ParameterParseUtil.
        getParameterValue(parameters, "percentage", String.class);
    String periodCount = (String) ParameterParseUtil.
        getParameterValue(parameters, "periodCount", String.class);
    getSampleConfig().setPercentage(percentage);
    getSampleConfig().setPeriodCount(periodCount);
    getSampleConfig().setSampleType(sampType);
  }

  @Override
  public List<MonitorDataRow> harvest() {
    List<MonitorDataRow> result = super.harvest();
    // Under autoNormalize, getTargetUrl passes raw URLs through as keys, so after each harvest the
    // key map is replaced with an empty one and each period starts without the earlier keys.
    if (UrlStatsCollector.getAutoNormalize()) {
      valueStats = new ConcurrentHashMap<>(100);
    }
    return result;
  }

  public void parseParameters(Map<String, String> parameters) {
    // A null map becomes an empty one, so every lookup below still runs and each setting is still
    // assigned.
    if (parameters == null) {
      parameters = new HashMap<String, String>();
    }


    setStats(parameters);
    setSampleConfig(parameters);

    // These UrlStatsConfig setters are static, so the values they set are process-wide rather than
    // per aggregator; the pattern and exclude lists set below are the ones getTargetUrl scans.
    Boolean bodyDetail = (Boolean) ParameterParseUtil.
        getParameterValue(parameters, "bodyDetail", Boolean.class);
    UrlStatsConfig.setBodyDetail(bodyDetail);

    Integer bodyLength = (Integer) ParameterParseUtil
        .getParameterValue(parameters, "bodyLength", Integer.class);
    UrlStatsConfig.setBodyLength(bodyLength);

    String[] headerKeys = (String[]) ParameterParseUtil
        .getParameterValue(parameters, "headerKeys", String[].class);
    UrlStatsConfig.setHeaderKeys(headerKeys);

    String[] parameterKeys = (String[]) ParameterParseUtil
        .getParameterValue(parameters, "parameterKeys", String[].class);
    UrlStatsConfig.setParameterKeys(parameterKeys);

    String[] cookieKeys = (String[]) ParameterParseUtil
        .getParameterValue(parameters, "cookieKeys", String[].class);
    UrlStatsConfig.setCookieKeys(cookieKeys);

    List<UrlPattern> patternArray = (List<UrlPattern>) ParameterParseUtil
        .getParameterValue(parameters, "pattern", List.class, UrlPattern.class);
    UrlStatsConfig.setUrlList(patternArray);

    List<ExcludePattern> excludeArray = (List<ExcludePattern>) ParameterParseUtil
        .getParameterValue(parameters, "exclude", List.class, ExcludePattern.class);
    UrlStatsConfig.setExcludeUrlList(excludeArray);

    List<UrlSlowRequestThreshold> urlSlowRequestThresholds=
        (List<UrlSlowRequestThreshold>)ParameterParseUtil
            .getParameterValue(parameters,"urlslowRequestThreshold",
                List.class, UrlSlowRequestThreshold.class);
    setUrlSlowRequestThresholds(urlSlowRequestThresholds);

    Integer bizCodeLength = (Integer) ParameterParseUtil
        .getParameterValue(parameters, "bizCodeLength", Integer.class);
    UrlStatsConfig.setBizCodeLength(bizCodeLength);

    String[] bizCodeFields = (String[]) ParameterParseUtil
        .getParameterValue(parameters, "bizCodeFields", String[].class);
    UrlStatsConfig.setBizCodeFields(bizCodeFields);

    String[] bizCodeRightValues = (String[]) ParameterParseUtil
        .getParameterValue(parameters, "bizCodeRightValues", String[].class);
    UrlStatsConfig.setBizCodeRightValues(bizCodeRightValues);

    Boolean isGzip = (Boolean) ParameterParseUtil.
        getParameterValue(parameters, "isGzip", Boolean.class);
    UrlStatsConfig.setIsGzip(isGzip);

    int[] range = (int[]) ParameterParseUtil.getParameterValue(parameters,
        "urlRange", int[].class);

    // Only an array of exactly five bounds is accepted; null or any other length, say four values,
    // falls back to the default ranges.
    if (range == null || range.length != 5) {
      setRanges(AbstractPrimaryKeyValueAggregator.getDefaultRanges());
    } else {
      setRanges(range);
    }
  }

  /**
   * Returns the elapsed time from UrlStats.onFinally, or 0 when the aggregator is disabled or
   * onStart left no stats or start time in the map; UrlStatsCollector skips its other aggregators
   * when it gets 0.
   */
  public long onFinally(int code, String nativeUrl, boolean hasError, Map<String, Object> map,
      boolean hasException) {
    if (!isEnable) {
      return 0;
    }

    UrlStats stat = (UrlStats) getContextValue(map, tag_stats);
    Long t = (Long) getContextValue(map, tag_start);
    long useTime = 0;
    if (stat != null && t != null) {
      useTime = stat.onFinally(t, nativeUrl, hasError, hasException);
    }

    if (code == 404) { // 404表示请求的资源不存在，如果一直请求该不存在的资源，则会出现很多404请求
      // 所以，如果一直请求该不存在的资源，则需要规避该资源的统计
      PrimaryKey pk = (PrimaryKey) getContextValue(map, tag_pk);
      if (pk != null) {
        if (null != stat) {
          if (!stat.has200) { //该统计从未出现过非404的请求，则删除这个统计
            removeValue(pk);
          }
        }
      }
    } else {
      // Any finished non-404 request marks the key as real, so later 404s on it no longer remove
      // it.
      if (null != stat) {
        stat.has200 = true;
      }
    }

    // Clearing the shared context map ends this request's state, so a later request on the same
    // thread cannot pick up its stats, start time, key or error flag.
    map.clear();
    return useTime;
  }

  /**
   * Called once per request, before onFinally, on the same thread; it relies on getValue returning
   * a stats object for the (url, method) key.
   */
  public void onStart(String url, String method, String envId) {
    if (!isEnable) {
      return;
    }

    PrimaryKey pk = new PrimaryKey(new String[]{url, method});
    UrlStats stats = getValue(pk);
    // The threshold passed to the stats is a quarter of the url's slow request threshold; for
    // example, 2000 gives 500.
    stats.setThreshold(getSlowRequestThreshold(url) / 4);
    stats.setIsRoot(envId);
    long start = stats.onStart();

    // onFinally, onThrowable and UrlStatsCollector.onFinally later read these three entries back
    // from the same thread's map.
    Map<String, Object> map = getContextMap();
    map.put(tag_stats, stats);
    map.put(tag_start, start);
    map.put(tag_pk, pk); // 记录该pk，方便后续删除
  }

  public void onThrowable(Throwable th) {
    if (!isEnable) {
      return;
    }

    Map<String, Object> map = getContextMap();
    UrlStats stat = (UrlStats) getContextValue(map, tag_stats);
    // The flag is set only while a request started by onStart is in progress;
    // UrlStatsCollector.onFinally then counts that request as an error whatever its status code.
    if (stat != null) {
      map.put(tag_error, true);
    }
  }

  public String getUrlKey() {
    return tag_url;
  }

  @Override
  protected Class<UrlStats> getValueType() {
    return UrlStats.class;
  }
}
