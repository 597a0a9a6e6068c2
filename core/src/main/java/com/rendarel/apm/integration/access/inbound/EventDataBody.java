/*
 * Carries one span event as a bag of fields. The constructor fixes the four ids that place the
 * event in its trace. Setters then fill the rest, each one writing a group of related fields
 * together. Fields never set keep Java's defaults: null, 0 or false. Only the tags can be read
 * back through a getter; none of the other fields has one.
 */
package com.rendarel.apm.integration.access.inbound;

import java.util.Map;

/**
 * A finished span event as it is sent to the access server; times in milliseconds.
 */
public class EventDataBody {

    private String traceId;

    private String spanId;

    private String eventId;

    private String parentEventId;

    private String sourceEventId;

    private String nextSpanId;

    private String globalTraceId;

    private String domainId;

    private String domainType;

    private long envId;

    private String policyId;

    private String userFlag;

    private String className;

    private String method;

    private String kind;

    private String source;

    private String realSource;

    private String httpMethod;

    private long startTime;

    private long timeUsed;

    private boolean hasError;

    private boolean spanError;

    private String errorReasons;

    private String exceptionType;

    private int code;

    private boolean async;

    private int childrenEventCount;

    private Map<String, Object> tags;

    /**
     * traceId, spanId, eventId and parentEventId are stored as given, and null is accepted for any
     * of them.
     */
    public EventDataBody(String traceId, String spanId, String eventId, String parentEventId) {
        this.traceId = traceId;
        this.spanId = spanId;
        this.eventId = eventId;
        this.parentEventId = parentEventId;
    }

    public void setSourceEventId(String sourceEventId) {
        this.sourceEventId = sourceEventId;
    }

    public void setNextSpanId(String nextSpanId) {
        this.nextSpanId = nextSpanId;
    }

    public void setGlobalTraceId(String globalTraceId) {
        this.globalTraceId = globalTraceId;
    }

    /**
     * Domain id, domain type and environment are set together, so a later call replaces all three,
     * nulls included.
     */
    public void setDomain(String domainId, String domainType, long envId) {
        this.domainId = domainId;
        this.domainType = domainType;
        this.envId = envId;
    }

    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

    public void setUserFlag(String userFlag) {
        this.userFlag = userFlag;
    }

    public void setCall(String className, String method, String kind) {
        this.className = className;
        this.method = method;
        this.kind = kind;
    }

    public void setSource(String source, String realSource, String httpMethod) {
        this.source = source;
        this.realSource = realSource;
        this.httpMethod = httpMethod;
    }

    /**
     * startTime is a point in time and timeUsed a duration, both in milliseconds; nothing checks
     * that timeUsed is non-negative.
     */
    public void setTime(long startTime, long timeUsed) {
        this.startTime = startTime;
        this.timeUsed = timeUsed;
    }

    /**
     * @param hasError whether the span has an error
     * @param spanError whether the span itself failed
     */
    public void setError(boolean hasError, boolean spanError, String errorReasons, String exceptionType) {
        // The reason and exception type are stored as given, null included, and nothing ties them
        // to the two flags, so keeping them consistent is up to the caller.
        this.hasError = hasError;
        this.spanError = spanError;
        this.errorReasons = errorReasons;
        this.exceptionType = exceptionType;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public void setChildrenEventCount(int childrenEventCount) {
        this.childrenEventCount = childrenEventCount;
    }

    /**
     * Returns the stored map itself, not a copy, so changes made through it show in this event.
     */
    public Map<String, Object> getTags() {
        return tags;
    }

    /**
     * Keeps the caller's map by reference, and null clears the tags.
     */
    public void setTags(Map<String, Object> tags) {
        this.tags = tags;
    }
}
