/*
 * Collects per-section Redis call statistics on top of the shared section timing. Each finished
 * call adds its traffic, blob, read and hit counts to lock-free atomic counters, and the latest
 * error stack trace and trace ids are kept as well. getStatus reports the running totals. harvest
 * reports only what changed since the previous harvest by subtracting volatile baselines, then
 * moves the baselines forward and clears the error and trace-id slots. Callers take a start mark
 * from onStart and pass it back to one of the onFinally overloads.
 */
package com.rendarel.apm.plugin.redis.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.interceptor.StatsAroundInterceptor;
import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;
import com.rendarel.apm.bootstrap.utils.ExceptionUtil;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class RedisStats extends DefaultSectionStats implements StatsAroundInterceptor {

    private static final String FIELD_LASTERROR = "lastError";

    private static final String HITS_FIELD = "hits";
    private static final String GET_INVOKE_COUNT  = "getInvokeCount";
    private static final String BLOB_COUNT_FIELD = "blobCount";
    private static final String TRAFFIC_FIELD = "traffic";
	private static final String SLOW_TRACEID_FIELD = "slowTraceId";
    private static final String ERROR_TRACEID_FIELD = "errorTraceId";

    // 获取次数
    private final AtomicLong hits = new AtomicLong(0);

    /**
     * Counts calls flagged as reads by the six-argument onFinally; reported under getInvokeCount.
     */
    private final AtomicLong getInvokeCount = new AtomicLong(0);  
    
    // blob 类型
    private final AtomicLong blobCount = new AtomicLong(0);
    
    // 该 action 的数据流量
    private final AtomicLong traffic = new AtomicLong(0);


	/**
	 * Counter values at the last successful harvest. Only reset writes them, and they are
	 * subtracted from the live counters to get per-period deltas.
	 */
	private volatile long hitsOld;
    private volatile long getInvokeCountOld;
    private volatile long blobCountOld;
    private volatile long trafficOld;

    //最后异常信息
    private final AtomicReference<String> lastError = new AtomicReference<String>();
    //最慢的操作调用的traceId
    private final AtomicReference<String> slowTraceId= new AtomicReference<String>();

    /**
     * Latest non-blank trace id given to setErrorTraceId, cleared on each successful harvest.
     */
    private final AtomicReference<String> errorTraceId = new AtomicReference<String>();
    public RedisStats() {
        super();
        // Hands these range boundaries to the base class for its duration ranges.
        this.initRanges(new int[]{5, 10, 50, 100, 1000});
    }

    /**
     * Adds each of the four counters of dataRowFrom into dataRowDes after the base fields are
     * merged. When the destination has no value yet, the source value is copied as is; for
     * example, destination hits 7 plus source hits 3 gives 10. Once the destination holds a field,
     * the source row must hold it too, because the sum unboxes both values.
     */
    public static void merge(MonitorDataRow dataRowFrom, MonitorDataRow dataRowDes) {
        DefaultSectionStats.merge(dataRowFrom, dataRowDes);

        dataRowDes.put(HITS_FIELD, dataRowDes.get(HITS_FIELD) == null ? (Long) (dataRowFrom.get(HITS_FIELD))
                : (Long) dataRowDes.get(HITS_FIELD) + (Long) dataRowFrom.get(HITS_FIELD));

        dataRowDes.put(GET_INVOKE_COUNT, dataRowDes.get(GET_INVOKE_COUNT) == null ? (Long) (dataRowFrom.get(GET_INVOKE_COUNT))
                : (Long) dataRowDes.get(GET_INVOKE_COUNT) + (Long) dataRowFrom.get(GET_INVOKE_COUNT));
        
        dataRowDes.put(BLOB_COUNT_FIELD, dataRowDes.get(BLOB_COUNT_FIELD) == null ? (Long) (dataRowFrom.get(BLOB_COUNT_FIELD))
                : (Long) dataRowDes.get(BLOB_COUNT_FIELD) + (Long) dataRowFrom.get(BLOB_COUNT_FIELD));
        
        dataRowDes.put(TRAFFIC_FIELD, dataRowDes.get(TRAFFIC_FIELD) == null ? (Long) (dataRowFrom.get(TRAFFIC_FIELD))
                : (Long) dataRowDes.get(TRAFFIC_FIELD) + (Long) dataRowFrom.get(TRAFFIC_FIELD));
        
    }

    @Override
    public void onThrowable(Throwable t) {
        super.onThrowable(t);

        // Only the most recent stack trace is kept, so a later throwable replaces it before
        // harvest reads it.
        String stacktrace = ExceptionUtil.getThrowableStackTrace(t,false);
        lastError.set(stacktrace);
    }

    public void setErrorTraceId(String traceId) {
        if(!StringUtils.isBlank(traceId)) {
            this.errorTraceId.set(traceId);
        }
    }

    /**
     * Records one finished call and returns the base result for its duration.
     */
    public boolean onFinally(long timeInNanos, boolean isBlob, long bits, String traceId) {
        boolean res = true;

        // timeInNanos is the start mark from onStart, so the elapsed time is System.nanoTime()
        // minus it, passed to the single-argument overload below. The trace id replaces
        // slowTraceId only when that call returns true, while traffic grows by bits on every call.
        boolean superRes = onFinally(System.nanoTime() - timeInNanos);
        
        if(superRes && !StringUtils.isBlank(traceId)){
			slowTraceId.set(traceId);
		}

        traffic.addAndGet(bits);
        if(isBlob) {
            blobCount.getAndIncrement();
        }

        return res && superRes;
    }

    public boolean onFinally(long timeInNanos, boolean isBlob, boolean hit, long bits, String traceId, Boolean isRead) {
        // blob 计数已在上面的重载中累加
        boolean res = onFinally(timeInNanos, isBlob, bits, traceId);

        // isRead is unboxed here, so it must not be null; only reads raise getInvokeCount, and
        // only hits raise hits.
        if(isRead) {
            getInvokeCount.incrementAndGet();
        }

        if(hit) {
            hits.incrementAndGet();
        }

        return res;
    }

    @Override
    public MonitorDataRow getStatus() {
        // These values are cumulative since the object was created, unlike harvest, which reports
        // per-period differences.
        final MonitorDataRow row = super.getStatus();
        
        row.add(HITS_FIELD, hits.get());
        row.add(GET_INVOKE_COUNT, getInvokeCount.get());
        row.add(BLOB_COUNT_FIELD, blobCount.get());
        row.add(TRAFFIC_FIELD, traffic.get());
        
        return row;
    }
    
    @Override
    public MonitorDataRow harvest(int[] newRanges) {
        // The counters are read before the base harvest so that the same snapshot is both
        // subtracted and stored as the new baseline. Increments that land after this point are
        // counted in the next period.
        final long hitsNew = hits.get();
        final long missNew = getInvokeCount.get();
        final long blobCount = this.blobCount.get();
        final long traffic = this.traffic.get();
        final MonitorDataRow row = super.harvest(newRanges);
        
        // When the base yields no row, the baselines and the error and trace-id slots are left
        // untouched, so their values carry into the next harvest.
        if (null == row) {
        	return null;
        }

        row.put(FIELD_LASTERROR, lastError.getAndSet(null));

        // Example: with hits at 120 and hitsOld at 100, the row gets 20, and reset then sets
        // hitsOld to 120.
        row.add(HITS_FIELD, hitsNew - hitsOld);
        row.add(GET_INVOKE_COUNT, missNew - getInvokeCountOld);
        row.add(BLOB_COUNT_FIELD, blobCount - blobCountOld);
        row.add(TRAFFIC_FIELD, traffic - trafficOld);
        row.add(ERROR_TRACEID_FIELD,errorTraceId.getAndSet(null));
        row.add(SLOW_TRACEID_FIELD, slowTraceId.getAndSet(null));

        reset(hitsNew, missNew, blobCount, traffic);
        
        return row;
    }

    private void reset(final long hitsNew, final long missNew, final long blobCount, final long traffic) {
        /***
         * 注意：必需最后设置
         */
        hitsOld = hitsNew;
        getInvokeCountOld = missNew;
        blobCountOld = blobCount;
        trafficOld = traffic;

    }

    /**
     * Returns a System.nanoTime() mark to pass back as timeInNanos to onFinally.
     */
    public long onStart() {
        final long t = System.nanoTime();

        return t;
    }

    /**
     * Forwards the elapsed nanoseconds to onFinallyNoRunningCount and returns its result; the
     * four-argument overload reaches the base class through this method.
     */
    public boolean onFinally(long timeInNanos) {
        return this.onFinallyNoRunningCount(timeInNanos);
    }

}
