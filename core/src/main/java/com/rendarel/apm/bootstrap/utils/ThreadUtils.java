/*
 * Tags the current thread's name with a trace id by appending a marker and the id, and strips
 * everything from the marker onward to restore the name. The marker is searched for on each call,
 * so tagging twice replaces the old id instead of stacking it. Also reads per-thread CPU time and
 * allocated bytes through the platform ThreadMXBean, and formats a ThreadInfo as dump-style text.
 */
package com.rendarel.apm.bootstrap.utils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Thread names carrying a trace id, and per-thread CPU time and allocation.
 */
public final class ThreadUtils {

    /**
     * Both tagging and restoring rely on this exact text. Changing it stops names tagged with the
     * old text from being restored.
     */
    private static final String TRACE_MARK = "#apm-traceId:";

    private ThreadUtils() {
    }

    public static void updateThreadName(String traceId, boolean enabled) {
        if (!enabled || StringUtils.isBlank(traceId)) {
            return;
        }
        Thread thread = Thread.currentThread();
        // The old tag is stripped first, so only one marker remains: "pool-1" tagged with a and
        // then with b becomes "pool-1#apm-traceId:b".
        thread.setName(getOriginThreadName(thread.getName()) + TRACE_MARK + traceId);
    }

    public static void resetThreadName() {
        Thread thread = Thread.currentThread();
        String name = thread.getName();
        String origin = getOriginThreadName(name);
        // setName is called only when a marker was found, so untagged threads are left alone.
        if (!origin.equals(name)) {
            thread.setName(origin);
        }
    }

    public static String getOriginThreadName(String name) {
        if (name == null) {
            return null;
        }
        // A null name stays null, and a name without the marker comes back unchanged.
        int index = name.indexOf(TRACE_MARK);
        return index < 0 ? name : name.substring(0, index);
    }

    /**
     * @return CPU nanoseconds, -1 when not supported
     */
    public static long getCpuTime(long threadId) {
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        // getThreadCpuTime throws when CPU time is unsupported, so this check turns that case, and
        // the switched-off case, into -1.
        if (!bean.isThreadCpuTimeSupported() || !bean.isThreadCpuTimeEnabled()) {
            return -1;
        }
        return bean.getThreadCpuTime(threadId);
    }

    /**
     * @return bytes allocated, -1 when not supported
     */
    public static long getMemory(long threadId) {
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        // Allocation counts exist only on the com.sun.management extension of the bean. Any other
        // bean, or counting that is unsupported or switched off, gives -1.
        if (bean instanceof com.sun.management.ThreadMXBean) {
            com.sun.management.ThreadMXBean sunBean = (com.sun.management.ThreadMXBean) bean;
            if (sunBean.isThreadAllocatedMemorySupported() && sunBean.isThreadAllocatedMemoryEnabled()) {
                return sunBean.getThreadAllocatedBytes(threadId);
            }
        }
        return -1;
    }

    public static String getThreadInfoString(ThreadInfo threadInfo, Integer maxFrames) {
        StringBuilder sb = new StringBuilder();
        // The header follows the JDK thread-dump layout: quoted name, Id, state, then the lock
        // waited on if there is one.
        sb.append('"').append(threadInfo.getThreadName()).append("\" Id=").append(threadInfo.getThreadId())
                .append(' ').append(threadInfo.getThreadState());
        if (threadInfo.getLockName() != null) {
            sb.append(" on ").append(threadInfo.getLockName());
        }
        sb.append('\n');
        StackTraceElement[] stackTrace = threadInfo.getStackTrace();
        // A null limit prints every frame, and a limit above the frame count is clamped. Zero or a
        // negative limit prints no frames.
        int frames = maxFrames == null ? stackTrace.length : Math.min(maxFrames, stackTrace.length);
        for (int i = 0; i < frames; i++) {
            sb.append("\tat ").append(stackTrace[i]).append('\n');
        }
        // A "..." line marks frames left out, e.g. when maxFrames is 8 and the thread has 20
        // frames.
        if (frames < stackTrace.length) {
            sb.append("\t...\n");
        }
        return sb.toString();
    }
}
