/*
 * Samples every live JVM thread's stack through the platform ThreadMXBean and groups threads whose
 * names differ only in digits. Each ThreadInfo updates the ThreadStats for its group before the
 * base class's harvest builds the rows, and once more than 30 groups exist only existing groups
 * are updated.
 */
package com.rendarel.apm.plugin.collector.thread;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.utils.ThreadUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.List;

public class JVMThreadDetailAggregator extends
    SinglePrimaryKeyAggregator<ThreadStats> {

  private ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

  JVMThreadDetailAggregator() {
  }

  @Override
  public String getName() {
    return "threadDetail";
  }

  @Override
  protected String primaryKey() {
    return "threadName";
  }

  @Override
  protected Class<ThreadStats> getValueType() {
    return ThreadStats.class;
  }

  @Override
  public List<MonitorDataRow> harvest() {
    //Maximum number of threads to be saved.
    int maxThreadCount = 30;
    ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds(),
        JVMThreadCollector.getMaxDepth() + 1);

    for (ThreadInfo threadInfo : threadInfos) {
      // getThreadInfo returns null for a thread that ended after its id was listed.
      if (threadInfo != null) {
        String oriName = ThreadUtils.getOriginThreadName(threadInfo.getThreadName());
        String threadName = getThreadName(oriName);

        // The check runs before a group may be added, so a group is still created at size 30,
        // capping the groups at 31.
        if (this.size() > maxThreadCount) {
          //如果不存在key，则返回空，不保存该数据
          ThreadStats ts = obtainValue(threadName);
          if (ts != null) {
            ts.setThreadInfo(threadInfo, JVMThreadCollector.getMaxDepth());
          }
        } else {
          ThreadStats ts = getValue(threadName);
          ts.setThreadInfo(threadInfo, JVMThreadCollector.getMaxDepth());
        }
      }
    }

    return super.harvest();
  }

  private String getThreadName(String threadName) {
    // Each run of digits becomes one star, so "pool-2-thread-17" becomes "pool-*-thread-*".
    return threadName.replaceAll("\\d+", "*");
  }

}
