/*
 * Keeps per-URL counters of calls, elapsed time in nanoseconds, errors, HTTP status classes and
 * concurrency, each in an AtomicLong so several threads can update them at once. getStatus reports
 * the running totals, while harvest reports only what changed since the previous harvest that
 * returned a row. For that, harvest keeps the last cumulative values in volatile baseline fields,
 * and it resets maxTime and concurrentMax to zero so that each row covers one period. Times are
 * reported in milliseconds and counts are reported unchanged.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.StatsBase;
import com.rendarel.apm.bootstrap.utils.HarvestUtil;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 用户上行stats类(按URL维度)
 * 
 */
public class UrlUserStats implements StatsBase {

    /**
     * 统计周期内方法最大调用耗时(ns)
     */
    private AtomicLong maxTime = new AtomicLong();
    /**
     * 方法调用次数
     */
    private AtomicLong invokeCount = new AtomicLong();
    /**
     * 方法调用总耗时(ns)
     */
    private AtomicLong totalTime = new AtomicLong();
    /**
     * 方法调用错误次数
     */
    private AtomicLong errorCount = new AtomicLong();
    /**
     * 方法执行1XX次数
     */
    private AtomicLong total1xxCount = new AtomicLong();
    /**
     * 方法执行2xx次数
     */
    private AtomicLong total2xxCount = new AtomicLong();
    /**
     * 方法执行3xx次数
     */
    private AtomicLong total3xxCount = new AtomicLong();
    /**
     * 方法执行4XX次数
     */
    private AtomicLong total4xxCount = new AtomicLong();
    /**
     * 方法执行5xx次数
     */
    private AtomicLong total5xxCount = new AtomicLong();
 
    /**
     * 代表服务器端并发执行Method的请求数量。
     */
    protected AtomicLong runningCount = new AtomicLong(0L);

    /**
     * 代表服务器端在某1个统计周期内并发执行Method的请求数量的最大值。
     */
    protected AtomicLong concurrentMax = new AtomicLong(0L);

    public UrlUserStats() {

    }

    /**
     * The setters replace the AtomicLong instance itself, so an instance obtained earlier from a
     * getter is no longer the one read by getStatus or harvest.
     */
    public AtomicLong getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(AtomicLong maxTime) {
        this.maxTime = maxTime;
    }

    public AtomicLong getInvokeCount() {
        return invokeCount;
    }

    public void setInvokeCount(AtomicLong invokeCount) {
        this.invokeCount = invokeCount;
    }

    public AtomicLong getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(AtomicLong totalTime) {
        this.totalTime = totalTime;
    }

    public AtomicLong getTotal1xxCount() {
        return total1xxCount;
    }

    public void setTotal1xxCount(AtomicLong total1xxCount) {
        this.total1xxCount = total1xxCount;
    }

    public AtomicLong getTotal2xxCount() {
        return total2xxCount;
    }

    public void setTotal2xxCount(AtomicLong total2xxCount) {
        this.total2xxCount = total2xxCount;
    }

    public AtomicLong getTotal3xxCount() {
        return total3xxCount;
    }

    public void setTotal3xxCount(AtomicLong total3xxCount) {
        this.total3xxCount = total3xxCount;
    }

    public AtomicLong getTotal4xxCount() {
        return total4xxCount;
    }

    public void setTotal4xxCount(AtomicLong total4xxCount) {
        this.total4xxCount = total4xxCount;
    }

    public AtomicLong getTotal5xxCount() {
        return total5xxCount;
    }

    public void setTotal5xxCount(AtomicLong total5xxCount) {
        this.total5xxCount = total5xxCount;
    }

    public AtomicLong getRunningCount() {
        return runningCount;
    }

    public void setRunningCount(AtomicLong runningCount) {
        this.runningCount = runningCount;
    }

    public AtomicLong getConcurrentMax() {
        return concurrentMax;
    }

    public void setConcurrentMax(AtomicLong concurrentMax) {
        this.concurrentMax = concurrentMax;
    }

    /**
     * Reads each counter separately, so values written between two reads can land in different
     * fields of the row. Time is divided by 1,000,000 with integer division: for example,
     * 2,500,000 ns is reported as 2 ms.
     */
    public MonitorDataRow getStatus() {
        MonitorDataRow status = new MonitorDataRow();
        status.put("invokeCount", invokeCount.get());
        status.put("totalTime", totalTime.get() / 1000000);
        status.put("maxTime", maxTime.get() / 1000000);
        status.put("errorCount", errorCount.get());
        status.put("concurrentMax", concurrentMax.get());
        
        status.put("total1xxCount", total1xxCount.get());
        status.put("total2xxCount", total2xxCount.get());
        status.put("total3xxCount", total3xxCount.get());
        status.put("total4xxCount", total4xxCount.get());
        status.put("total5xxCount", total5xxCount.get());

        return status;
    }

    /**
     * Each baseline holds the cumulative value at the last harvest that returned a row. They start
     * at 0, so the first harvest reports the full totals.
     */
    private volatile long invokeCountOld;

    private volatile long totalTimeOld;

    private volatile long errorCountOld;

    private volatile long total1XxCountOld;

    private volatile long total2XxCountOld;

    private volatile long total3XxCountOld;

    private volatile long total4XxCountOld;

    private volatile long total5XxCountOld;

    /**
     * Returns null when invokeCount has not grown since the last baseline. In that case no
     * baseline is moved and maxTime and concurrentMax are not reset, so they carry over into the
     * next period. Example: invokeCount 120 and baseline 100 give a row with invokeCount 20, and
     * the baseline becomes 120.
     */
    public MonitorDataRow harvest() {
        MonitorDataRow status = new MonitorDataRow();

        long invokeCountLong = invokeCount.get();
        long invokeCountTemp = invokeCountLong - invokeCountOld;
        if (invokeCountTemp > 0) {
            status.put("invokeCount", invokeCountTemp);
            invokeCountOld = invokeCountLong;

            // The baseline keeps the full nanosecond value and only the delta is truncated to
            // milliseconds. Example: a baseline of 1,500,000 and a total of 3,000,000 report 1 ms,
            // and the new baseline is 3,000,000.
            long totalTimeLong = totalTime.get();
            long totalTimeTemp = totalTimeLong - totalTimeOld;
            totalTimeOld = totalTimeLong;
            status.put("totalTime", totalTimeTemp / 1000000);

            // Each call gets the counter, its baseline, the row key and the row, and its return
            // value is stored as the new baseline for the next harvest.
            errorCountOld = HarvestUtil.getMetricCount(errorCount, errorCountOld, "errorCount", status);
            
            total1XxCountOld = HarvestUtil.getMetricCount(total1xxCount, total1XxCountOld, "total1xxCount", status);
            total2XxCountOld = HarvestUtil.getMetricCount(total2xxCount, total2XxCountOld, "total2xxCount", status);
            total3XxCountOld = HarvestUtil.getMetricCount(total3xxCount, total3XxCountOld, "total3xxCount", status);
            total4XxCountOld = HarvestUtil.getMetricCount(total4xxCount, total4XxCountOld, "total4xxCount", status);
            total5XxCountOld = HarvestUtil.getMetricCount(total5xxCount, total5XxCountOld, "total5xxCount", status);

            // getAndSet reads and clears in one atomic step, so the next period's maximum starts
            // from zero.
            status.put("maxTime", maxTime.getAndSet(0L) / 1000000);
            status.put("concurrentMax", concurrentMax.getAndSet(0L));
            return status;
        } else {
            return null;
        }
    }

    /**
     * Lets a caller read or move the error baseline that harvest subtracts from errorCount.
     */
    public long getErrorCountOld() {
        return errorCountOld;
    }

    public void setErrorCountOld(long errorCountOld) {
        this.errorCountOld = errorCountOld;
    }

    public AtomicLong getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(AtomicLong errorCount) {
        this.errorCount = errorCount;
    }
}
