/*
 * Reports a snapshot of one thread pool's load and sizing as a MonitorDataRow. bind stores the
 * pool through a weak reference along with a type label, and harvest reads the live counters on
 * every call; getStatus just delegates to harvest. Holding this object does not keep the pool
 * reachable, so once the pool is collected harvest returns an empty row.
 */
package com.rendarel.apm.plugin.dubbo.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.StatsBase;

import java.lang.ref.WeakReference;
import java.util.concurrent.ThreadPoolExecutor;

public class DubboThreadPoolStats implements StatsBase {
    private static final String DEFAULT_THREADPOOL_TYPE = "fixed"; //固定线程池
    private static final String FIELD_ACTIVE_COUNT = "activeCount";
    private static final String FIELD_CORE_POOL_SIZE = "corePoolSize";
    private static final String FIELD_MAXIMUM_POOL_SIZE = "maximumPoolSize";
    private static final String FIELD_POOL_SIZE = "poolSize";
    private static final String FIELD_QUEUE_SIZE = "queueSize";
    private static final String FIELD_TASK_COUNT = "taskCount";
    private static final String FIELD_POOL_TYPE = "poolType";
    /**
     * Starts as a weak reference to null, so harvest before bind yields an empty row instead of
     * failing.
     */
    private WeakReference<ThreadPoolExecutor> poolRef = new WeakReference<ThreadPoolExecutor>(null);
    private String threadPoolType = DEFAULT_THREADPOOL_TYPE;


    /**
     * Replaces any earlier binding; poolType is stored as given, so null here overrides the
     * "fixed" default.
     */
    void bind(ThreadPoolExecutor pool, String poolType) {
        this.poolRef = new WeakReference<ThreadPoolExecutor>(pool);
        this.threadPoolType = poolType;
    }

    @Override
    public MonitorDataRow getStatus() {
        return harvest();
    }

    @Override
    public MonitorDataRow harvest() {
        MonitorDataRow dataRow = new MonitorDataRow();
        // Reads the referent once into a local so the null check and every counter below use the
        // same pool object.
        ThreadPoolExecutor pool = poolRef.get();

        if (null != pool) {
            dataRow.put(FIELD_POOL_TYPE, this.threadPoolType);
            dataRow.put(FIELD_ACTIVE_COUNT, pool.getActiveCount());
            dataRow.put(FIELD_CORE_POOL_SIZE, pool.getCorePoolSize());
            dataRow.put(FIELD_MAXIMUM_POOL_SIZE, pool.getMaximumPoolSize());
            dataRow.put(FIELD_POOL_SIZE, pool.getPoolSize());
            dataRow.put(FIELD_QUEUE_SIZE, pool.getQueue().size());
            dataRow.put(FIELD_TASK_COUNT, pool.getTaskCount());
        }
        return dataRow;
    }
}
