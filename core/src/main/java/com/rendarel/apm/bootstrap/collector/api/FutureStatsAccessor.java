/*
 * A mutable holder, filled when an asynchronous call starts and read when its future completes:
 * start time, span event, service name and method. It has no synchronization of its own.
 */
package com.rendarel.apm.bootstrap.collector.api;

import com.rendarel.apm.bootstrap.trace.SpanEvent;

/**
 * What an asynchronous call keeps on its future until it completes.
 */
public class FutureStatsAccessor {

    private long startTime;

    private SpanEvent spanEvent;

    private String serviceName;

    private String method;

    /**
     * @return System.nanoTime() at the start
     */
    public long getStartTime() {
        // Subtracting this from a later System.nanoTime() gives elapsed nanoseconds; it is not a
        // wall-clock time.
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public SpanEvent getSpanEvent() {
        return spanEvent;
    }

    public void setSpanEvent(SpanEvent spanEvent) {
        this.spanEvent = spanEvent;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }
}
