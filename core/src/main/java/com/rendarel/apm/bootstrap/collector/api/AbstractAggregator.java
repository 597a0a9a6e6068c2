package com.rendarel.apm.bootstrap.collector.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One named model of a collector: it counts as the application runs, and turns its counts into
 * rows at each harvest.
 */
public abstract class AbstractAggregator {

    /**
     * Volatile so a setEnable from the parameters thread is seen by the threads that record.
     */
    protected volatile boolean isEnable = true;

    private volatile boolean full;

    private volatile boolean fullOutputted;

    /**
     * Per instance and per thread; a context left set stays with a pooled thread until
     * clearThreadLocal.
     */
    private final ThreadLocal<Map<String, Object>> threadLocalMap = new ThreadLocal<Map<String, Object>>();

    public abstract String getName();

    /**
     * @return the rows of this period, null or empty when there are none
     */
    public abstract List<MonitorDataRow> harvest();

    /**
     * Called after each harvest with its rows, empty ones too.
     *
     * @return extra groups of rows by name, or null
     */
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
        return null;
    }

    public void parseParameters(Map<String, String> parameters) {
    }

    public void clear() {
    }

    public List<MonitorDataRow> getAllStatus() {
        return null;
    }

    public MonitorDataRow getStatus(Map<String, String> primaryKeyValues) {
        return null;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public void setEnable(boolean enable) {
        this.isEnable = enable;
    }

    /**
     * The calling thread's context, created when absent.
     */
    public Map<String, Object> getContextMap() {
        // Each thread gets its own HashMap, so no lock is needed on it.
        Map<String, Object> map = threadLocalMap.get();
        if (map == null) {
            map = new HashMap<String, Object>();
            threadLocalMap.set(map);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    public <V> V getContextValue(Map<String, Object> map, String key) {
        // Unchecked: when the stored value has another type, the ClassCastException comes where
        // the caller uses it.
        return map == null ? null : (V) map.get(key);
    }

    public Map<String, Object> getThreadLocalMap() {
        // Null when this thread has set nothing, unlike getContextMap, which creates one.
        return threadLocalMap.get();
    }

    /**
     * Lets a context taken with getThreadLocalMap be set on another thread.
     */
    public void setThreadLocalMap(Map<String, Object> map) {
        threadLocalMap.set(map);
    }

    public void clearThreadLocal() {
        // remove drops the thread's entry entirely rather than leaving it set to null.
        threadLocalMap.remove();
    }

    /**
     * Set when the aggregator stopped taking new keys.
     */
    public boolean isFull() {
        return full;
    }

    public void setFull(boolean full) {
        this.full = full;
    }

    /**
     * Reset together with full by clear in keyed aggregators.
     */
    public boolean isFullOutputted() {
        return fullOutputted;
    }

    public void setFullOutputted(boolean fullOutputted) {
        this.fullOutputted = fullOutputted;
    }
}
