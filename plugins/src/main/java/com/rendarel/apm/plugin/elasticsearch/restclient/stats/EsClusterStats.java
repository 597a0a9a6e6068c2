/*
 * Adds to DefaultClusterStats the ordered node list and the period's slow and error trace ids.
 * onError counts the error in the base stats and keeps the first error trace id. setSlowTraceId
 * keeps the latest non-null id, and harvest clears both ids.
 */
package com.rendarel.apm.plugin.elasticsearch.restclient.stats;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.common.DefaultClusterStats;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The calls to one list of Elasticsearch nodes, in the order the client tries them, with one slow
 * and one error trace id a period.
 */
public class EsClusterStats extends DefaultClusterStats {

    /**
     * volatile, so a list set on one thread is seen by reads on other threads without locking.
     */
    private volatile String orderedEsNodes;

    private final AtomicReference<String> slowTraceId = new AtomicReference<String>();

    private final AtomicReference<String> errorTraceId = new AtomicReference<String>();

    public String getOrderedEsNodes() {
        return orderedEsNodes;
    }

    public void setOrderedEsNodes(String orderedEsNodes) {
        this.orderedEsNodes = orderedEsNodes;
    }

    public void setSlowTraceId(String traceId) {
        if (traceId != null) {
            slowTraceId.set(traceId);
        }
    }

    public void onError(String traceId) {
        onError();
        if (traceId != null) {
            errorTraceId.compareAndSet(null, traceId);
        }
    }

    @Override
    public MonitorDataRow harvest() {
        MonitorDataRow row = super.harvest();
        // A null base row leaves the trace ids in place for the next period.
        if (row == null) {
            return null;
        }
        row.put("slowTraceId", slowTraceId.getAndSet(null));
        row.put("errorTraceId", errorTraceId.getAndSet(null));
        return row;
    }
}
