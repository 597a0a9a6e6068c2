/*
 * Extends the default section statistics for one service-method key with the last error stack
 * trace, the latest slow and error trace ids, and a per-interval sample counter. onError and
 * onResponse record a call's outcome. harvest emits the base row plus those three fields and then
 * clears them. The aggregator reads the sample counter and the invocation delta since the last
 * harvest for its sampling decisions.
 */
package com.rendarel.apm.plugin.dubbo.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.interceptor.StatsAroundInterceptor;
import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;
import com.rendarel.apm.bootstrap.utils.ExceptionUtil;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class DubboInvocationStats extends DefaultSectionStats implements StatsAroundInterceptor {

    private static final String FIELD_LASTERROR = "lastError";

    private static final String FIELD_SLOWTRACEID = "slowTraceId";

    private static final String FIELD_ERRORTRACEID = "errorTraceId";

    private final AtomicReference<String> lastError = new AtomicReference<String>();

    private final AtomicReference<String> slowTraceId = new AtomicReference<String>();

    private final AtomicReference<String> errorTraceId = new AtomicReference<String>();

    private AtomicInteger sampleCount = new AtomicInteger(0);

    public static void merge(MonitorDataRow dataRowFrom, MonitorDataRow dataRowDes) {
        DefaultSectionStats.merge(dataRowFrom, dataRowDes);
    }

    public void onError(Throwable t, String traceId) {
        super.onThrowable(t);
        String stackTrace = ExceptionUtil.getThrowableStackTrace(t, false);
        lastError.set(stackTrace);
        // A blank trace id does not overwrite an earlier error trace id.
        if (!StringUtils.isBlank(traceId))
            errorTraceId.set(traceId);
    }

    void onResponse(long start, String traceId) {
        // The boolean from onFinally decides whether this call's trace id becomes the slow trace
        // id; only the latest such call is kept.
        boolean flag = super.onFinally(System.nanoTime() - start);

        if (flag) {
            slowTraceId.set(traceId);
        }
    }

    @Override
    public MonitorDataRow harvest(int[] newRanges) {
        MonitorDataRow row = super.harvest(newRanges);
        // With no base row, the extra fields and the sample counter stay as they are until the
        // next harvest.
        if (null == row) {
            return null;
        }
        // getAndSet(null) hands each value out once, so it appears in only one harvested row.
        row.put(FIELD_LASTERROR, lastError.getAndSet(null));
        row.put(FIELD_SLOWTRACEID, slowTraceId.getAndSet(null));
        row.put(FIELD_ERRORTRACEID, errorTraceId.getAndSet(null));
        sampleCount.set(0);
        return row;
    }

    AtomicInteger getSampleCount() {
        return sampleCount;
    }

    long getInvokeCount() {
        // Invocations since the previous baseline: a total of 150 with an old value of 120 gives
        // 30.
        return invokeCount.get() - invokeCountOld;
    }
}
