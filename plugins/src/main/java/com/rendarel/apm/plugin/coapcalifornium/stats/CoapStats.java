/*
 * Extends per-URL stats for CoAP requests with a completion count, the last error, slow and error
 * trace ids, an environment id and the request type. getStatus reads the trace fields without
 * changing them. harvest clears them with getAndSet, so each id appears in only one harvested row,
 * and it labels that row CON or NON.
 */
package com.rendarel.apm.plugin.coapcalifornium.stats;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.common.url.UrlStats;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class CoapStats extends UrlStats {

    private final static String REQUEST_TYPE = "requestType";

    private final static String ENV_ID = "envId";

    private final static String LAST_ERROR = "lastError";

    private final static String SLOW_TRACE_ID = "slowTraceId";

    private final static String ERROR_TRACE_ID = "errorTraceId";

    private final AtomicLong completeCount = new AtomicLong(0);

    // last
    private final AtomicReference<String> lastError = new AtomicReference<String>();

    private final AtomicReference<String> slowTraceId = new AtomicReference<String>();

    private final AtomicReference<String> errorTraceId = new AtomicReference<String>();

    // env
    private String envId;

    /**
     * True marks confirmable requests; set only through setConType.
     */
    private boolean isConType;

    /**
     * Keeps the latest non-null slow trace id, and a null argument leaves the stored one in place.
     */
    public void setSlowTraceId(String slowTraceId) {
        if (slowTraceId != null) {
            this.slowTraceId.set(slowTraceId);
        }
    }

    /**
     * Keeps the first error trace id of an interval; later ids are dropped until harvest resets
     * the field to null.
     */
    public void setErrorTraceId(String errorTraceId) {
        if (this.errorTraceId.get() == null && errorTraceId != null) {
            this.errorTraceId.set(errorTraceId);
        }
    }

    @Override
    public boolean onFinally(long time) {
        // Counts the completion before delegating, so it rises whatever the base call returns.
        completeCount.incrementAndGet();
        return super.onFinally(time);
    }

    public void incrementErrorCount() {
        // Bumps the error counter inherited from the base class and touches none of the fields
        // here.
        errorCount.incrementAndGet();
    }

    @Override
    public MonitorDataRow getStatus() {
        MonitorDataRow result = super.getStatus();
        result.put(LAST_ERROR, lastError.get());
        result.put(SLOW_TRACE_ID, slowTraceId.get());
        result.put(ERROR_TRACE_ID, errorTraceId.get());

        if (envId != null) {
            result.put(ENV_ID, envId);
        }

        return result;
    }

    @Override
    public MonitorDataRow harvest(int[] responseCountRange) {
        MonitorDataRow result = super.harvest(responseCountRange);
        // With no base row, nothing is cleared and the trace fields carry over to the next
        // harvest.
        if (result == null) {
            return null;
        }
        // last
        result.put(LAST_ERROR, lastError.getAndSet(null));
        result.put(SLOW_TRACE_ID, slowTraceId.getAndSet(null));
        result.put(ERROR_TRACE_ID, errorTraceId.getAndSet(null));

        // Request type appears only in harvested rows, and false yields "NON".
        result.put(REQUEST_TYPE, isConType ? "CON":"NON");

        // envid
        if (envId != null) {
            result.put(ENV_ID, envId);
        }
        return result;
    }

    public String getEnvId() {
        return envId;
    }

    public void setEnvId(String envId) {
        this.envId = envId;
    }

    public boolean isConType() {
        return isConType;
    }

    public void setConType(boolean isConType) {
        this.isConType = isConType;
    }
}
