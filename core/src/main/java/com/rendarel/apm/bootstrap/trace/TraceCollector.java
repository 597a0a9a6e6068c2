package com.rendarel.apm.bootstrap.trace;

import com.rendarel.apm.bootstrap.api.APIService;
import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.otel.OtelSpanKind;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import io.opentelemetry.api.trace.Span;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The traces of this process. Each thread has a current span event: an entry point starts a
 * segment (onStart with a request), calls inside it start children of the current event, and
 * onFinally ends the current event, makes its parent current again and reports it. An event ended
 * with onFinally(false) is reported only by a later sendSpanEvent or onFinallySpanEvent. The events
 * of a segment are reported once its root has ended, when the trace sampler keeps the segment.
 */
public final class TraceCollector {

    /**
     * Reports what the trace collector hands on, and decides which segments are kept; set by the
     * agent's start.
     */
    public interface SpanReporter {

        boolean keep(SpanEvent root);

        void report(SpanEvent event);
    }

    public static final ThreadLocal<String> G_TRACE_ID_THREAD_LOCAL = new ThreadLocal<String>();

    public static final ThreadLocal<String> USER_FLAG_THREAD_LOCAL = new ThreadLocal<String>();

    public static final ThreadLocal<String> POLICY_ID_THREAD_LOCAL = new ThreadLocal<String>();

    private static final String ROOT_SPAN_ID = "1";

    private static final ThreadLocal<SpanEvent> CURRENT = new ThreadLocal<SpanEvent>();

    /**
     * The default pool allocates a new event each time and recycles nothing, until
     * setSpanEventPool replaces it.
     */
    private static volatile ISpanEventPool spanEventPool = new ISpanEventPool() {
        @Override
        public SpanEvent get(String traceId, String spanId, String domainId) {
            return new SpanEvent(traceId, spanId, domainId);
        }

        @Override
        public SpanEvent get(SpanEvent root) {
            return new SpanEvent(root);
        }

        @Override
        public void recycle(SpanEvent event) {
        }
    };

    /**
     * While this is null, report keeps no segment, and every event goes to the pool's recycle.
     */
    private static volatile SpanReporter spanReporter;

    private static volatile OtelTraceReportService otelService;

    private TraceCollector() {
    }

    public static void setSpanEventPool(ISpanEventPool pool) {
        spanEventPool = pool;
    }

    public static void setSpanReporter(SpanReporter reporter) {
        spanReporter = reporter;
    }

    public static void setOtelService(OtelTraceReportService service) {
        otelService = service;
    }

    public static ISpanEventPool getSpanEventPool() {
        return spanEventPool;
    }

    /**
     * Starts a segment at an entry point, in place of the thread's current event. A call without
     * a trace id starts a new trace, if its sample filter takes it.
     *
     * @return the root event, null when the call is not traced
     */
    public static SpanEvent onStart(StartTraceRequest request) {
        // A closed agent traces nothing, not even a trace continued from a caller.
        if (AgentConfigManager.isClosed()) {
            return null;
        }
        // The sample filter is asked only for new traces; a trace that arrives with a trace id is
        // always continued.
        boolean continued = !StringUtils.isBlank(request.getTraceId());
        if (!continued && request.getSampleFilter() != null
                && !request.getSampleFilter().sample(request.getSource(), request.getHttpMethod())) {
            return null;
        }
        // A UUID without its dashes, 32 hex characters.
        String traceId = continued ? request.getTraceId() : UUID.randomUUID().toString().replace("-", "");
        // The caller's span id is kept only for a continued trace; a new trace's root is always
        // span "1".
        String spanId = continued && !StringUtils.isBlank(request.getSpanId()) ? request.getSpanId() : ROOT_SPAN_ID;
        String domainId = StringUtils.isBlank(request.getDomainId())
                ? String.valueOf(IdentityConfigManager.getDomainId()) : request.getDomainId();
        SpanEvent event = spanEventPool.get(traceId, spanId, domainId);
        event.setClassName(request.getClassName());
        event.setMethod(request.getMethodName());
        event.setKind(request.getKind());
        event.setSource(request.getSource());
        event.setRealSource(request.getRealSource());
        event.setHttpMethod(request.getHttpMethod());
        event.setSourceEventId(request.getSourceEventId());
        event.setDomainType(StringUtils.isBlank(request.getDomainType())
                ? String.valueOf(IdentityConfigManager.getDomainType()) : request.getDomainType());
        // The request's values win over the thread-local ones, which only fill in blanks.
        event.setGlobalTraceId(StringUtils.isBlank(request.getGtraceId()) ? G_TRACE_ID_THREAD_LOCAL.get() : request.getGtraceId());
        event.setUserFlag(USER_FLAG_THREAD_LOCAL.get());
        event.setPolicyId(StringUtils.isBlank(request.getPolicyId()) ? POLICY_ID_THREAD_LOCAL.get() : request.getPolicyId());
        // The volatile field is read once, so a concurrent setOtelService cannot change it between
        // the check and its use.
        OtelTraceReportService otel = otelService;
        if (otel != null) {
            String operation = request.getSource() != null ? request.getSource() : request.getMethodName();
            Span span;
            // The parent is chosen in order: a W3C traceparent, then an explicit trace and span id
            // pair (an INTERNAL span), else a new SERVER span.
            if (!StringUtils.isBlank(request.getOtelTraceParent())) {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put(Headers.OTEL_HEADER.getValue(), request.getOtelTraceParent());
                span = otel.creatSpan(operation, OtelSpanKind.SERVER.name(), headers);
            } else if (!StringUtils.isBlank(request.getOtelTraceId()) && !StringUtils.isBlank(request.getOtelSpanId())) {
                span = otel.creatSpan(operation, OtelSpanKind.INTERNAL.name(), request.getOtelTraceId(), request.getOtelSpanId());
            } else {
                span = otel.creatSpan(operation, OtelSpanKind.SERVER.name());
            }
            event.setOtelSpan(span);
        }
        // Whatever event was current before is neither ended nor made current again later.
        CURRENT.set(event);
        return event;
    }

    /**
     * Starts a child of the thread's current event.
     *
     * @return the child, null when the thread has no current event
     */
    public static SpanEvent onStart(String className, String method, String kind) {
        return onStart(className, method, kind, method, OtelSpanKind.INTERNAL.name());
    }

    public static SpanEvent onStart(String className, String method, String kind, String spanName, OtelSpanKind spanKind) {
        return onStart(className, method, kind, spanName, spanKind == null ? null : spanKind.name());
    }

    public static SpanEvent onStart(String className, String method, String kind, String spanName, String spanKind) {
        SpanEvent parent = CURRENT.get();
        if (parent == null) {
            return null;
        }
        SpanEvent event = spanEventPool.get(parent);
        event.setClassName(className);
        event.setMethod(method);
        event.setKind(kind);
        OtelTraceReportService otel = otelService;
        // A child has an OpenTelemetry span only when its parent has one.
        if (otel != null && parent.getOtelSpan() != null) {
            event.setOtelSpan(otel.creatSpan(spanName == null ? method : spanName, spanKind, parent.getOtelSpan()));
        }
        CURRENT.set(event);
        return event;
    }

    /**
     * Ends and reports the current event.
     */
    public static SpanEvent onFinally() {
        return onFinally(true);
    }

    /**
     * Ends the current event; with false it is not reported until sendSpanEvent or
     * onFinallySpanEvent is called with it.
     */
    public static SpanEvent onFinally(boolean report) {
        SpanEvent event = CURRENT.get();
        if (event == null) {
            return null;
        }
        // an event that another thread has ended already keeps its time and is not reported again
        boolean ended = event.isFinished();
        if (!ended) {
            // An event that is already finished keeps the time it was given.
            event.setTimeUsed(System.nanoTime() - event.getStartNanoTime());
        }
        SpanEvent parent = event.getParent();
        // a parent that another thread has ended stays current while its segment's root is open: the
        // hook that started it on this thread ends it
        boolean parentOpen = parent != null && parent.getSegment() == event.getSegment()
                && (!parent.isFinished() || !event.getSegment().root.isFinished());
        // The parent is made current again only within the same segment; at a segment's root the
        // thread is left without a current event.
        CURRENT.set(parentOpen ? parent : null);
        event.setFinished(true);
        // An event is reported at most once here, and only by the call that first ends it.
        if (report && !ended) {
            report(event);
        }
        return event;
    }

    public static SpanEvent onFinally(int code) {
        SpanEvent event = CURRENT.get();
        if (event != null) {
            event.setCode(code);
        }
        return onFinally(true);
    }

    public static SpanEvent onFinally(int code, boolean hasError) {
        SpanEvent event = CURRENT.get();
        if (event != null) {
            event.setCode(code);
            if (hasError) {
                event.setHasError(true);
            }
        }
        return onFinally(true);
    }

    public static SpanEvent onError(Throwable t) {
        SpanEvent event = CURRENT.get();
        onError(event, t);
        return event;
    }

    public static void onError(SpanEvent event, Throwable t) {
        if (event == null) {
            return;
        }
        event.setHasError(true);
        if (t != null) {
            event.setExceptionType(t.getClass().getName());
            // The segment keeps the first exception type recorded; later errors change only the
            // event.
            if (event.getSegment() != null && event.getSegment().exceptionType == null) {
                event.getSegment().exceptionType = t.getClass().getName();
            }
        }
    }

    /**
     * Ends an event that was ended with onFinally(false), or kept aside, now, and reports it.
     */
    public static void onFinallySpanEvent(SpanEvent event) {
        if (event != null) {
            // This always measures the time again, overwriting any time that onFinally already
            // set, and it leaves CURRENT as it is.
            event.setTimeUsed(System.nanoTime() - event.getStartNanoTime());
            event.setFinished(true);
            report(event);
        }
    }

    public static void onFinallySpanEvent(int code, boolean isError, SpanEvent event) {
        if (event != null) {
            event.setCode(code);
            if (isError) {
                event.setHasError(true);
            }
            onFinallySpanEvent(event);
        }
    }

    /**
     * Reports an event as it is.
     */
    public static void sendSpanEvent(SpanEvent event) {
        if (event != null) {
            // This keeps whatever time the event already has.
            event.setFinished(true);
            report(event);
        }
    }

    public static SpanEvent getSpanEvent() {
        return CURRENT.get();
    }

    /**
     * Makes an event current on this thread; null leaves the thread without one.
     */
    public static void setSpanEvent(SpanEvent event) {
        CURRENT.set(event);
    }

    /**
     * Forgets the thread's trace state without ending anything.
     */
    public static void clear() {
        // Nothing is ended or reported; an event that was current is simply dropped from this
        // thread.
        CURRENT.remove();
        G_TRACE_ID_THREAD_LOCAL.remove();
        USER_FLAG_THREAD_LOCAL.remove();
        POLICY_ID_THREAD_LOCAL.remove();
    }

    public static void addTag(String key, String value) {
        SpanEvent event = CURRENT.get();
        if (event != null) {
            event.addTag(key, value);
        }
    }

    public static void addTag(String key, String value, int maxLength) {
        SpanEvent event = CURRENT.get();
        if (event != null) {
            event.addTag(key, value, maxLength);
        }
    }

    public static void addOtelAttribute(String key, String value) {
        SpanEvent event = CURRENT.get();
        if (event != null) {
            addOtelAttribute(event.getOtelSpan(), key, value);
        }
    }

    public static void addOtelAttribute(Span span, String key, String value) {
        OtelTraceReportService otel = otelService;
        if (otel != null && span != null) {
            otel.setAttribute(span, key, value);
        }
    }

    public static String getTraceId() {
        SpanEvent event = CURRENT.get();
        return event == null ? null : event.getTraceId();
    }

    public static String getVirtualTraceId() {
        String gtraceId = G_TRACE_ID_THREAD_LOCAL.get();
        SpanEvent event = CURRENT.get();
        // The thread-local value wins, and the event's value is used only when the thread-local
        // one is null.
        return gtraceId != null || event == null ? gtraceId : event.getGlobalTraceId();
    }

    public static String getUserFlag() {
        String userFlag = USER_FLAG_THREAD_LOCAL.get();
        SpanEvent event = CURRENT.get();
        return userFlag != null || event == null ? userFlag : event.getUserFlag();
    }

    public static String getPolicyId() {
        String policyId = POLICY_ID_THREAD_LOCAL.get();
        SpanEvent event = CURRENT.get();
        return policyId != null || event == null ? policyId : event.getPolicyId();
    }

    /**
     * @return whether a caller of that domain is of this agent's domain
     */
    public static boolean isSameDomain(String domainId, String domainType) {
        // A null domainType matches any type of this agent's domain.
        return String.valueOf(IdentityConfigManager.getDomainId()).equals(domainId)
                && (domainType == null || String.valueOf(IdentityConfigManager.getDomainType()).equals(domainType));
    }

    /**
     * @return the JSON map of a ServiceComb context header, null when it is not one
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getTraceMapByCseContext(String cseContext) {
        if (StringUtils.isBlank(cseContext)) {
            return null;
        }
        try {
            return APIService.getJsonApi().parseObject(cseContext, HashMap.class);
        } catch (RuntimeException e) {
            LogFactory.getLogger().log(Level.WARNING, "not a context header: " + cseContext);
            return null;
        }
    }

    public static String getCseMapValue(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * @return whether onError recorded an exception in the current segment
     */
    public static boolean hasException() {
        return getExceptionType() != null;
    }

    public static String getExceptionType() {
        SpanEvent event = CURRENT.get();
        return event == null || event.getSegment() == null ? null : event.getSegment().exceptionType;
    }

    /**
     * Writes the span's W3C context into the headers.
     */
    public static void injectHeader(Map<String, String> headers, Span span) {
        OtelTraceReportService otel = otelService;
        if (otel != null && span != null && headers != null) {
            otel.injectParentSpan(headers, span);
        }
    }

    /**
     * @return the span's W3C traceparent, null without OpenTelemetry
     */
    public static String getW3CHeader(Span span) {
        Map<String, String> headers = new HashMap<String, String>();
        injectHeader(headers, span);
        // Without OpenTelemetry, or with a null span, the map stays empty and this is null.
        return headers.get(Headers.OTEL_HEADER.getValue());
    }

    public static String getOtelTraceId(Span span) {
        return span == null ? null : span.getSpanContext().getTraceId();
    }

    public static String getOtelSpanId(Span span) {
        return span == null ? null : span.getSpanContext().getSpanId();
    }

    /**
     * Ends the event's OpenTelemetry span, and hands the event on: one that finishes before the
     * root of its segment waits for the root, which decides for all of them.
     */
    private static void report(SpanEvent event) {
        // Every failure is caught and logged, so reporting never throws into the instrumented
        // code.
        try {
            OtelTraceReportService otel = otelService;
            // The OpenTelemetry span is ended whether or not the segment is kept.
            if (otel != null && event.getOtelSpan() != null) {
                otel.sendSpan(event.getOtelSpan(), event.getHasError());
            }
            Segment segment = event.getSegment();
            if (segment == null) {
                return;
            }
            SpanReporter reporter = spanReporter;
            if (event.isRoot()) {
                // Without a reporter no segment is kept.
                boolean keep = reporter != null && reporter.keep(event);
                List<SpanEvent> events = segment.decide(keep);
                // The root is added last, so it is handed on after the events that waited for it.
                events.add(event);
                for (SpanEvent finished : events) {
                    hand(reporter, finished, keep);
                }
            } else {
                // Null means the root has not decided yet; the event waits in the segment.
                Boolean kept = segment.finish(event);
                if (kept != null) {
                    hand(reporter, event, kept);
                }
            }
        } catch (Throwable t) {
            LogFactory.getLogger().log(Level.SEVERE, "span not reported", t);
        }
    }

    private static void hand(SpanReporter reporter, SpanEvent event, boolean keep) {
        if (keep) {
            reporter.report(event);
        } else {
            // Events that are not kept go back to the pool.
            spanEventPool.recycle(event);
        }
    }
}
