/*
 * Accumulates, for one thread-name group, the thread count, a capped list of thread ids, CPU time
 * and memory growth, and one representative stack between harvests. setThreadInfo is called once
 * per matching thread and feeds each accumulator, and harvest emits a row and resets them. The old
 * and new maps carry per-thread readings from one harvest to the next, so only growth since the
 * previous harvest is added.
 */
package com.rendarel.apm.plugin.collector.thread;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.StatsBase;
import com.rendarel.apm.bootstrap.utils.ThreadUtils;

import java.lang.management.ThreadInfo;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 线程信息监控
 */
public class ThreadStats implements StatsBase {

    /**
     * 具有此名称线程的数量
     */
    private AtomicInteger count = new AtomicInteger(0);


    private String ids;

    private Map<Long, Long> oldCpuTimes = new HashMap<>();

    private Map<Long, Long> newCpuTimes = new HashMap<>();

    private Map<Long, Long> oldMemoryMap = new HashMap<>();

    private Map<Long, Long> newMemoryMap = new HashMap<>();

    /**
     * 线程cpu使用时间
     */
    private AtomicLong cpuTime = new AtomicLong(0);


    /**
     * 线程占用内存大小
     */
    private AtomicLong memory = new AtomicLong(0);

    /**
     * 具体堆栈信息
     */
    private String stack;

    /**
     * 当前堆栈对应的线程状态等级：RUNNABLE为100，BLOCKED为200
     */
    private int stateLevel = 0;

    public void setThreadInfo(ThreadInfo threadInfo, Integer maxFrames) {
        long id = threadInfo.getThreadId();
        setId(id);
        setStack(threadInfo, maxFrames);
        count.incrementAndGet();
        setCpuTime(id);
        setMemory(id);
    }


    /**
     * For a thread seen at the previous harvest, this adds the growth; for a new thread it adds
     * the full reading. A thread read at 500 and then 800 adds 300, while a new thread read at 800
     * adds 800.
     */
    public void setCpuTime(long id) {
        // 计算某一线程活跃周期内的cpu使用时间
        long newCpuTime = ThreadUtils.getCpuTime(id);
        // 不支持获取线程cpu时间
        if (newCpuTime == -1L) {
            return;
        }
        // 获取本次harvest周期前该线程的cpu使用时间
        Long oldCpuTime = oldCpuTimes.get(id);
        newCpuTimes.put(id, newCpuTime);
        // 计算线程cpu使用时间只计算本次harvest周期中的增量
        if (oldCpuTime != null) {
            // id对应线程在本次harvest周期内cpu使用时间为两次获取时间之差
            cpuTime.addAndGet(newCpuTime - oldCpuTime);
        } else {
            cpuTime.addAndGet(newCpuTime);
        }
    }

    /**
     * Once ids reaches 100 characters, a single "..." is appended and later ids are dropped. The
     * length is checked before appending, so the string can pass 100 characters by one id.
     */
    public void setId(long id) {
        // 相同名称的线程汇总到同一个统计对象中
        // 保存线程ID，长度达到100后以...截断
        if (ids == null) {
            ids = String.valueOf(id);
        } else if (ids.length() < 100) {
            ids += "," + id;
        } else if (!ids.endsWith("...")) {
            ids += "...";
        }
    }


    public void setMemory(long id) {
        long newMemory = ThreadUtils.getMemory(id);
        // 不支持获取线程占用的内存信息
        if (newMemory == -1L) {
            return;
        }
        Long oldMemory = oldMemoryMap.get(id);
        newMemoryMap.put(id, newMemory);
        if (oldMemory != null) {
            // The difference is negative when a thread's reading drops between harvests.
            memory.addAndGet(newMemory - oldMemory);
        } else {
            memory.addAndGet(newMemory);
        }
    }

    /**
     * 同一个线程名称的线程的堆栈信息保留运行状态等级最高的堆栈信息，BLOCKED高于RUNNABLE。
     */
    public void setStack(ThreadInfo threadInfo, Integer maxFrames) {
        Thread.State threadState = threadInfo.getThreadState();
        // At level 0, a stack is taken when none exists or the thread is RUNNABLE or BLOCKED. A
        // stack from any other state leaves the level at 0, so a later RUNNABLE or BLOCKED thread
        // still replaces it. At 100 only BLOCKED replaces it, and at 200 the first BLOCKED stack
        // is kept.
        if (stateLevel < 100) {
            // 尚无堆栈，或线程运行状态为RUNNABLE或者BLOCKED，则stack为对应的堆栈信息
            if (stack == null || Thread.State.RUNNABLE.equals(threadState) || Thread.State.BLOCKED.equals(threadState)) {
                setStackLevel(threadInfo, threadState, maxFrames);
            }
        } else if (stateLevel < 200) {
            if (Thread.State.BLOCKED.equals(threadState)) {
                setStackLevel(threadInfo, threadState, maxFrames);
            }
        }
    }

    private void setStackLevel(ThreadInfo threadInfo, Thread.State threadState, Integer maxFrames) {
        stack = ThreadUtils.getThreadInfoString(threadInfo, maxFrames);
        if (Thread.State.BLOCKED.equals(threadState)) {
            stateLevel = 200;
        } else if (Thread.State.RUNNABLE.equals(threadState)) {
            stateLevel = 100;
        }
    }

    @Override
    public MonitorDataRow getStatus() {
        return null;
    }


    @Override
    public MonitorDataRow harvest() {
        MonitorDataRow result = new MonitorDataRow();
        long memoryValue = memory.getAndSet(0L);
        result.put("memory", memoryValue);
        result.put("stack", stack);
        result.put("ids", ids);
        // Integer division by 1,000,000 truncates, so 2,500,000 becomes 2.
        result.put("cpuTime", cpuTime.getAndSet(0L) / 1000000L);
        int threadCount = count.getAndSet(0);
        result.put("count", threadCount);
        // Swapping makes this harvest's readings the baseline for the next one. A thread absent
        // this cycle loses its baseline and is counted in full if it appears again.
        oldCpuTimes = newCpuTimes;
        newCpuTimes = new HashMap<>();
        oldMemoryMap = newMemoryMap;
        newMemoryMap = new HashMap<>();
        stack = null;
        ids = null;
        stateLevel = 0;
        // No thread of this group was recorded since the last harvest, so no row is produced,
        // though the resets above still apply.
        if (threadCount == 0) {
            return null;
        } else {
            return result;
        }
    }
}
