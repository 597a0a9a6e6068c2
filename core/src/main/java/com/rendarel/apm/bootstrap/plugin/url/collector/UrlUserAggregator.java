/*
 * Aggregates per-cluster request counts, timings and concurrency under a single clusterId key
 * column. onStart raises the running count and tracks its peak. onFinally lowers the running count
 * and adds the invocation, time, error and status class counters.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.utils.ConcurrentUtil;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.List;
import java.util.Map;

public class UrlUserAggregator extends SinglePrimaryKeyAggregator<UrlUserStats> {

  @Override
  public String getName() {
    return "user";
  }

  @Override
  public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
    return null;
  }
  
  /**
   * UrlUserStats的定义
   */
  @Override
  protected Class<UrlUserStats> getValueType() {
    return UrlUserStats.class;
  }

  /**
   *
   * 功能说明:
   *  UrlStatsCollector.onStart()中调用. 运行中user描述
   */
  public void onStart(String clusterId) {

    // Blank ids share the "user" key; UrlStatsCollector.onFinally maps blank env ids the same way,
    // so both calls hit one entry.
    if (StringUtils.isBlank(clusterId)) {
      clusterId = "user";
    }

    UrlUserStats value = getValue(clusterId);
    // Passes the stored maximum and the new running count from incrementAndGet to
    // ConcurrentUtil.setMaxValue.
    ConcurrentUtil.setMaxValue(value.getConcurrentMax(), value.getRunningCount().incrementAndGet());
  }
  /**
   *
   * 功能说明:
   *  UrlStatsCollector.onFinally()中调用. 运行终止描述
   */
  public void onFinally(long t, int code, String clusterId, boolean hasError) {

    // clusterId is used as given here, because the caller passes it already defaulted.
    UrlUserStats value = getValue(clusterId);
    value.getInvokeCount().incrementAndGet();
    value.getTotalTime().addAndGet(t);
    ConcurrentUtil.setMaxValue(value.getMaxTime(), t); // 统计周期内该请求耗时最大的值

    value.getRunningCount().decrementAndGet();
    if (hasError) {
      value.getErrorCount().incrementAndGet();
    }
    // Codes are bucketed by hundreds; for example, 404 goes to total4xx and 503 to total5xx.
    if (code >= 100 && code < 200) {
      value.getTotal1xxCount().incrementAndGet();
    } else if (code < 300) {
      value.getTotal2xxCount().incrementAndGet();
    } else if (code < 400) {
      value.getTotal3xxCount().incrementAndGet();
    } else if (code < 500) {
      value.getTotal4xxCount().incrementAndGet();
    } else if (code < 600) {
      value.getTotal5xxCount().incrementAndGet();
    }
  }

  @Override
  protected String primaryKey() {
    return "clusterId";
  }

  @Override
  public void parseParameters(Map<String, String> parameters) {

  }

}
