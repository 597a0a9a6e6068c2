/*
 * Entry point for URL statistics: a singleton that registers four aggregators and exposes static
 * per-request hooks. A request on one thread calls onStart, optionally onThrowable, then
 * onFinally, and the stats aggregator's thread context map carries state between these calls.
 * onFinally decides whether the request counts as an error and lets the stats aggregator compute
 * the elapsed time. Only when that time is positive does it feed the overall, status group and
 * user aggregators and the transaction collector. parseParameter sets the static error code rules
 * and the autoNormalize flag that UrlAnalysisUtils and UrlStatsAggregator read.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.plugin.common.url.StatusCodeStats;
import com.rendarel.apm.bootstrap.plugin.common.url.UrlOverallAggregator;
import com.rendarel.apm.bootstrap.plugin.common.url.UrlStats;
import com.rendarel.apm.bootstrap.plugin.common.url.UrlStatusGroupAggregator;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UrlStatsCollector extends Collector {

  public static final UrlStatsCollector INSTANCE = new UrlStatsCollector();
  private static final UrlStatsAggregator URL_STATS_AGGREGATOR = new UrlStatsAggregator();
  private static final UrlOverallAggregator URL_OVERALL_AGGREGATOR = new UrlOverallAggregator();
  private static final UrlStatusGroupAggregator URL_STATUS_GROUP_AGGREGATOR =
      new UrlStatusGroupAggregator();
  private static final UrlUserAggregator URL_USER_AGGREGATOR = new UrlUserAggregator();
  private static int urlErrorCode = 400;
  private static boolean autoNormalize = false;
  private static Set<Integer> errorCodes = new HashSet<Integer>();

  static {
    INSTANCE.addModelAggregator(URL_STATS_AGGREGATOR);
    INSTANCE.addModelAggregator(URL_OVERALL_AGGREGATOR);
    INSTANCE.addModelAggregator(URL_STATUS_GROUP_AGGREGATOR);
    INSTANCE.addModelAggregator(URL_USER_AGGREGATOR);

    INSTANCE.register();
  }

  public static void onStart(String uri, String method, String envId) {
    // A null uri skips both aggregators, so onFinally later finds no stats, gets 0 elapsed time
    // and records nothing downstream.
    if (uri == null) {
      return;
    }
    URL_STATS_AGGREGATOR.onStart(uri, method, envId);
    URL_USER_AGGREGATOR.onStart(envId);
  }

  public static void onThrowable(Throwable th) {
    URL_STATS_AGGREGATOR.onThrowable(th);
  }

  /**
   * return urlHasError
   */
  public static boolean onFinally(int code, String envId, String url, boolean hasException) {
    boolean urlHasError = false;
    // A non-empty errorCodes set replaces the threshold rule: with {500, 503} a 404 is not an
    // error, while with an empty set 404 >= 400 (the default urlErrorCode) is.
    if(errorCodes.size() > 0){
      if(errorCodes.contains(code)){
        urlHasError = true;
      }
    }else{
      if (code >= urlErrorCode) {
        urlHasError = true;
      }
    }
    Map<String, Object> map = URL_STATS_AGGREGATOR.getContextMap();
    if (Boolean.TRUE.equals(URL_STATS_AGGREGATOR.getContextValue(map, UrlStatsAggregator.tag_error))) {
      urlHasError = true;
    }
    // Must be read before the aggregator's onFinally, which clears this map.
    UrlStats stat = (UrlStats) map.get("stats");
    long t = URL_STATS_AGGREGATOR.onFinally(code, url, urlHasError, map, hasException);

    if (t > 0 && URL_OVERALL_AGGREGATOR.isEnable()) {
      URL_OVERALL_AGGREGATOR.onTotal(t);
      URL_OVERALL_AGGREGATOR.onThreshold(stat, t);
      if (urlHasError) {
        URL_OVERALL_AGGREGATOR.onError();
      }
    }

    if (t > 0 && URL_STATUS_GROUP_AGGREGATOR.isEnable()) {
      // Counts the request under its status code and keeps the url of the latest request seen with
      // that code.
      StatusCodeStats statusCodeStats = URL_STATUS_GROUP_AGGREGATOR.onCode(code);
      statusCodeStats.getCount().incrementAndGet();
      statusCodeStats.getUrl().set(url);
    }

    // Blank env ids group under "user", as in UrlUserAggregator.onStart.
    String clusterIdValue = "user";
    if (!StringUtils.isBlank(envId)) {
      clusterIdValue = envId;
    }
    if (t > 0 && URL_USER_AGGREGATOR.isEnable()) {
      URL_USER_AGGREGATOR.onFinally(t, code, clusterIdValue, urlHasError);
      TransactionCollector.collect(t, urlHasError,
          clusterIdValue, String.valueOf(
              IdentityConfigManager.getEnvId()), TransactionCollector.getTxName(),
          CollectorNames.COLLECTOR_URL);
    }


    return urlHasError;
  }

  public static void clearThreadLocal() {
    URL_STATS_AGGREGATOR.clearThreadLocal();
  }

  public static Map<String, Object> getThreadLocalMap() {
    return URL_STATS_AGGREGATOR.getThreadLocalMap();
  }

  public static void setThreadLocalMap(Map<String, Object> map) {
    URL_STATS_AGGREGATOR.setThreadLocalMap(map);
  }

  @Override
  public void parseParameter(Map<String, String> parameters) {
    // A missing urlErrorCode resets it to 400. Each errorCodes entry is parsed with
    // Integer.valueOf, so a non-numeric entry throws NumberFormatException before the set or
    // autoNormalize is assigned.
    if (parameters != null) {
      Integer urlErrorCode = (Integer) ParameterParseUtil.getParameterValue(parameters,
          "urlErrorCode", Integer.class);
      if (urlErrorCode != null) {
        UrlStatsCollector.urlErrorCode = urlErrorCode;
      } else {
        UrlStatsCollector.urlErrorCode = 400;
      }

      String[] errorCodes = (String[]) ParameterParseUtil.getParameterValue(parameters,
          "errorCodes", String[].class);
      Set<Integer> errorCodeSet = new HashSet<Integer>();
      if(errorCodes != null){
        for(String errorCode : errorCodes){
          errorCodeSet.add(Integer.valueOf(errorCode));
        }
      }
      UrlStatsCollector.errorCodes = errorCodeSet;

      Boolean autoNormalize =
          (Boolean) ParameterParseUtil.getParameterValue(parameters, "autoNormalize",
              Boolean.class);
      UrlStatsCollector.autoNormalize = autoNormalize == null ? false : autoNormalize.booleanValue();
    } else {
      // With no parameters, both error settings reset while autoNormalize keeps its previous
      // value.
      UrlStatsCollector.urlErrorCode = 400;
      UrlStatsCollector.errorCodes = new HashSet<Integer>();
    }
  }

  @Override
  public String getCollectorName() {
    return CollectorNames.COLLECTOR_URL;
  }

  public static boolean getAutoNormalize() {
    return UrlStatsCollector.autoNormalize;
  }
}
