/*
 * Carries what an entry point hands to TraceCollector.onStart. The class name and the incoming
 * trace, span and global trace ids are fixed when the request is built; everything else is set
 * afterwards. onStart starts a new trace when the trace id is blank, using "1" as the span id. A
 * blank domain id or domain type is replaced by the agent's identity, and a blank global trace id
 * or policy id is replaced by the thread's value. The three OpenTelemetry fields choose how its
 * span is created.
 */
package com.rendarel.apm.bootstrap.trace;

/**
 * What an entry point knows when it starts a trace segment: the ids that came with the call
 * (null or empty for a new trace) and how to sample it.
 */
public class StartTraceRequest {

    private final String className;

    private String methodName;

    /**
     * When blank, onStart starts a new trace, and only then does it consult the sample filter.
     */
    private final String traceId;

    /**
     * Used only when the trace id is present; otherwise the root span id "1" is used.
     */
    private final String spanId;

    private final String gtraceId;

    private String kind;

    private String source;

    private String realSource;

    /**
     * Consulted only for new traces, with the source and http method; when null, every new trace
     * is taken.
     */
    private SampleFilter sampleFilter;

    private String domainId;

    private String domainType;

    /**
     * Copied as it is onto the root event.
     */
    private String sourceEventId;

    private String policyId;

    private String httpMethod;

    private String otelTraceId;

    private String otelSpanId;

    /**
     * Takes priority over the separate trace id and span id; when set, the span is created from it
     * as the parent context.
     */
    private String otelTraceParent;

    public StartTraceRequest(String className, String methodName, String traceId, String spanId, String gtraceId) {
        this.className = className;
        this.methodName = methodName;
        this.traceId = traceId;
        this.spanId = spanId;
        this.gtraceId = gtraceId;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    /**
     * Replaces the value that getMethodName returns.
     */
    public void setMethod(String methodName) {
        this.methodName = methodName;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    public String getGtraceId() {
        return gtraceId;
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

    public SampleFilter getSampleFilter() {
        return sampleFilter;
    }

    public void setSampleFilter(SampleFilter sampleFilter) {
        this.sampleFilter = sampleFilter;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getDomainType() {
        return domainType;
    }

    public void setDomainType(String domainType) {
        this.domainType = domainType;
    }

    public String getSourceEventId() {
        return sourceEventId;
    }

    public void setSourceEventId(String sourceEventId) {
        this.sourceEventId = sourceEventId;
    }

    public String getPolicyId() {
        return policyId;
    }

    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getOtelTraceId() {
        return otelTraceId;
    }

    public void setOtelTraceId(String otelTraceId) {
        this.otelTraceId = otelTraceId;
    }

    public String getOtelSpanId() {
        return otelSpanId;
    }

    public void setOtelSpanId(String otelSpanId) {
        this.otelSpanId = otelSpanId;
    }

    public String getOtelTraceParent() {
        return otelTraceParent;
    }

    public void setOtelTraceParent(String otelTraceParent) {
        this.otelTraceParent = otelTraceParent;
    }
}
