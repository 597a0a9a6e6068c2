/*
 * Records one timed call of a trace: its ids, what was called, timing, error state, tags and an
 * optional OpenTelemetry span. The three-id init makes a root and gives it a new Segment. A child
 * made with init(parent) shares its parent's Segment and copies the parent's trace, span, domain
 * and sampling fields, so each event of a segment has the same span id and takes its event id from
 * the segment's counter. TraceCollector stores the nanosecond duration, marks the event finished
 * and reports it, and a pool may call clean to reuse the object for another call.
 */
package com.rendarel.apm.bootstrap.trace;

import io.opentelemetry.api.trace.Span;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One timed call of a trace. The events of one process's part of a trace (a segment) share its
 * trace and span ids and are numbered in the order they start; a call to another process or
 * thread gets the next span id, made from this span id and a number of the segment.
 */
public class SpanEvent {

    /**
     * Converts the nanosecond timeUsed into the milliseconds that getTimeUsed returns.
     */
    private static final long NANOS_PER_MILLI = 1000000L;

    private String traceId;

    private String spanId;

    private String domainId;

    private String domainType;

    private String eventId;

    /**
     * The eventId of the event this one was started under; it stays null for a root.
     */
    private String parentEventId;

    private String sourceEventId;

    /**
     * Set by generateNextSpanId so that the span id passed to the outgoing call stays readable on
     * this event.
     */
    private String nextSpanId;

    private String globalTraceId;

    private String policyId;

    private String userFlag;

    private String className;

    private String method;

    private String kind;

    private String source;

    private String realSource;

    private String httpMethod;

    private long startTime;

    private long startNanoTime;

    /**
     * Held in nanoseconds; only getTimeUsed converts it.
     */
    private long timeUsed;

    /**
     * hasError and spanError are kept apart, and getHasError reports true if either one is set.
     */
    private boolean hasError;

    private boolean spanError;

    private String errorReasons;

    private String exceptionType;

    private int code;

    private boolean async;

    /**
     * Raised by each child's init(parent), so it counts the direct children only.
     */
    private int childrenEventCount;

    /**
     * A ConcurrentHashMap rejects null keys and values, which is why addTag skips null input.
     */
    private final Map<String, Object> tags = new ConcurrentHashMap<String, Object>();

    private Span otelSpan;

    private SpanEvent parent;

    private Segment segment;

    /**
     * Volatile so that a flag set on one thread is seen by another; TraceCollector reads it to
     * avoid ending or reporting an event twice.
     */
    private volatile boolean finished;

    /**
     * Leaves every field unset until one of the init methods runs.
     */
    public SpanEvent() {
    }

    public SpanEvent(String traceId, String spanId, String domainId) {
        init(traceId, spanId, domainId);
    }

    /**
     * The given event becomes the parent, exactly as in init(SpanEvent).
     */
    public SpanEvent(SpanEvent root) {
        init(root);
    }

    /**
     * Makes this the root event of a segment.
     */
    public void init(String traceId, String spanId, String domainId) {
        this.traceId = traceId;
        this.spanId = spanId;
        this.domainId = domainId;
        // The segment must exist before the event id is taken, because the counter lives in the
        // segment; passing this makes the event the segment's root, which isRoot checks by
        // identity.
        this.segment = new Segment(this);
        this.eventId = String.valueOf(segment.nextEventNumber());
        start();
    }

    /**
     * Makes this a child event of the given one.
     */
    public void init(SpanEvent parent) {
        this.parent = parent;
        // Sharing the segment keeps the event numbers and next span numbers of one segment in a
        // single sequence.
        this.segment = parent.segment;
        this.traceId = parent.traceId;
        // The span id is copied, not made new: a new span id comes only from generateNextSpanId.
        this.spanId = parent.spanId;
        this.domainId = parent.domainId;
        this.domainType = parent.domainType;
        this.globalTraceId = parent.globalTraceId;
        this.policyId = parent.policyId;
        this.userFlag = parent.userFlag;
        this.parentEventId = parent.eventId;
        this.eventId = String.valueOf(segment.nextEventNumber());
        // Only the direct parent's count changes; grandparents are left as they are.
        parent.childrenEventCount++;
        start();
    }

    private void start() {
        // The wall-clock time gives the reported start, while nanoTime is monotonic and is used
        // only to measure the duration.
        startTime = System.currentTimeMillis();
        startNanoTime = System.nanoTime();
    }

    /**
     * Empties the event for reuse.
     */
    public void clean() {
        // Returns every field to its constructor default, so a pooled object carries nothing from
        // its last call; init must run again before generateNextSpanId, which reads segment.
        traceId = null;
        spanId = null;
        domainId = null;
        domainType = null;
        eventId = null;
        parentEventId = null;
        sourceEventId = null;
        nextSpanId = null;
        globalTraceId = null;
        policyId = null;
        userFlag = null;
        className = null;
        method = null;
        kind = null;
        source = null;
        realSource = null;
        httpMethod = null;
        startTime = 0L;
        startNanoTime = 0L;
        timeUsed = 0L;
        hasError = false;
        spanError = false;
        errorReasons = null;
        exceptionType = null;
        code = 0;
        async = false;
        childrenEventCount = 0;
        // Cleared rather than replaced, because the map is final.
        tags.clear();
        otelSpan = null;
        parent = null;
        segment = null;
        finished = false;
    }

    /**
     * @return the span id of a call that leaves this segment, also kept as this event's next span id
     */
    public String generateNextSpanId() {
        // Appends the segment's next span number to this span id; if the counter gives 3, span id
        // "1" yields "1-3", and a later call yields a higher number.
        nextSpanId = spanId + "-" + segment.nextSpanNumber();
        return nextSpanId;
    }

    public void addTag(String key, String value) {
        if (key != null && value != null) {
            tags.put(key, value);
        }
    }

    public void addTag(String key, String value, int maxLength) {
        // The value is cut to its first maxLength characters: with 5, "abcdefgh" becomes "abcde".
        // maxLength must not be negative, or substring throws.
        addTag(key, value != null && value.length() > maxLength ? value.substring(0, maxLength) : value);
    }

    /**
     * Rows of a query result, the first row naming the columns.
     */
    public void addMysqlResultTag(String key, List<String[]> rows) {
        if (key != null && rows != null) {
            // The list itself is stored, not a copy, so later changes to rows show in the tag.
            tags.put(key, rows);
        }
    }

    public Map<String, Object> getTags() {
        // Returns the live map, so a caller's changes affect this event.
        return tags;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    public String getDomainId() {
        return domainId;
    }

    public String getDomainType() {
        return domainType;
    }

    public void setDomainType(String domainType) {
        this.domainType = domainType;
    }

    public String getEventId() {
        return eventId;
    }

    public String getParentEventId() {
        return parentEventId;
    }

    public String getSourceEventId() {
        return sourceEventId;
    }

    public void setSourceEventId(String sourceEventId) {
        this.sourceEventId = sourceEventId;
    }

    public String getNextSpanId() {
        return nextSpanId;
    }

    public void setNextSpanId(String nextSpanId) {
        this.nextSpanId = nextSpanId;
    }

    public String getGlobalTraceId() {
        return globalTraceId;
    }

    public void setGlobalTraceId(String globalTraceId) {
        this.globalTraceId = globalTraceId;
    }

    public String getPolicyId() {
        return policyId;
    }

    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

    public boolean hasSamplingPolicy() {
        // An empty policy id counts the same as none.
        return policyId != null && !policyId.isEmpty();
    }

    public String getUserFlag() {
        return userFlag;
    }

    public void setUserFlag(String userFlag) {
        this.userFlag = userFlag;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getRealSource() {
        return realSource;
    }

    public void setRealSource(String realSource) {
        this.realSource = realSource;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartNanoTime() {
        return startNanoTime;
    }

    public void setStartNanoTime(long startNanoTime) {
        this.startNanoTime = startNanoTime;
    }

    /**
     * @return milliseconds
     */
    public long getTimeUsed() {
        // Integer division truncates: 2,500,000 ns gives 2 ms.
        return timeUsed / NANOS_PER_MILLI;
    }

    /**
     * @param timeUsed nanoseconds
     */
    public void setTimeUsed(long timeUsed) {
        this.timeUsed = timeUsed;
    }

    public boolean getHasError() {
        // setHasError(false) does not clear an error set through setSpanError.
        return hasError || spanError;
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }

    public boolean isSpanError() {
        return spanError;
    }

    public void setSpanError(boolean spanError) {
        this.spanError = spanError;
    }

    public String getErrorReasons() {
        return errorReasons;
    }

    public void setErrorReasons(String errorReasons) {
        this.errorReasons = errorReasons;
    }

    public String getExceptionType() {
        return exceptionType;
    }

    public void setExceptionType(String exceptionType) {
        this.exceptionType = exceptionType;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public int getChildrenEventCount() {
        return childrenEventCount;
    }

    public Span getOtelSpan() {
        return otelSpan;
    }

    public void setOtelSpan(Span otelSpan) {
        this.otelSpan = otelSpan;
    }

    SpanEvent getParent() {
        return parent;
    }

    Segment getSegment() {
        return segment;
    }

    boolean isRoot() {
        // False after clean, and false for children, since only the event that created the segment
        // is its root.
        return segment != null && segment.root == this;
    }

    boolean isFinished() {
        return finished;
    }

    void setFinished(boolean finished) {
        this.finished = finished;
    }
}
