/*
 * Groups all live JVM threads by name, with digit runs replaced by '*', counts each group and
 * keeps at most the 30 largest groups. Each harvest reads thread info once and makes a counting
 * pass into a sorted map. It then picks the groups and makes a second pass that feeds every thread
 * of a chosen group into that group's ThreadStats, before the superclass builds the rows. The
 * stack depth comes from JVMThreadCollector.
 */
package com.rendarel.apm.plugin.collector.thread;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.utils.ThreadUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 监控JVM所有线程，包括tp与应用线程。
 */
public class JVMThreadDetailAggregator extends SinglePrimaryKeyAggregator<ThreadStats> {
    /**
     * 得到jvm的ThreadMXBean对象
     */
    private ThreadMXBean threadMXBean;

    JVMThreadDetailAggregator() {
        this.threadMXBean = ManagementFactory.getThreadMXBean();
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
        final int limit = 30;
        // 去除线程名称中的数字，对线程名称进行分类,计算每类线程的数量
        ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds(),
                JVMThreadCollector.getMaxDepth() + 1);
        // The TreeMap keeps group names in alphabetical order, and that order decides ties in the
        // ranking below.
        Map<String, Integer> sortedMap = new TreeMap<>();
        for (ThreadInfo threadInfo : threadInfos) {
            if (threadInfo != null) {
                String name = ThreadUtils.getOriginThreadName(threadInfo.getThreadName());
                String threadName = getThreadName(name);
                // 线程名称相同则加1
                sortedMap.merge(threadName, 1, Integer::sum);
            }
        }
        if (sortedMap == null || sortedMap.size() == 0) {
            return super.harvest();
        }
        // 取出监控的线程名称
        Set<String> threadNameSet = new HashSet<>();
        if (sortedMap.size() > limit) {
            // 对已经分好类的线程数量进行排序
            List<Map.Entry<String, Integer>> sortedList = new ArrayList<>(sortedMap.entrySet());
            // The sort is stable, so groups with equal counts stay alphabetical. With 31 groups,
            // the group dropped is the alphabetically last among those with the smallest count.
            Collections.sort(sortedList, Map.Entry.comparingByValue(Comparator.reverseOrder()));
            // 取排序结果前limit个
            for (int i = 0; i < limit; i++) {
                threadNameSet.add(sortedList.get(i).getKey());
            }
        } else {
            threadNameSet = sortedMap.keySet();
        }
        // 设置监控的所有线程的具体信息
        for (ThreadInfo threadInfo : threadInfos) {
            if (threadInfo != null) {
                String name = ThreadUtils.getOriginThreadName(threadInfo.getThreadName());
                String threadName = getThreadName(name);
                if (threadNameSet.contains(threadName)) {
                    // Threads with the same group name share one ThreadStats, and a null result is
                    // skipped.
                    final ThreadStats threadStats = this.getValue(threadName);
                    if (threadStats != null) {
                        threadStats.setThreadInfo(threadInfo, JVMThreadCollector.getMaxDepth());
                    }
                }

            }
        }
        return super.harvest();
    }

    /**
     * 去除线程名称中的数字，对线程名称进行分类
     *
     * @param name 线程名称
     * @return 数字替换为*后的线程名称
     */
    private String getThreadName(String name) {
        // For example, "pool-12-thread-3" becomes "pool-*-thread-*", so the threads of one pool
        // fall into one group.
        return name.replaceAll("\\d+", "*");
    }
}
