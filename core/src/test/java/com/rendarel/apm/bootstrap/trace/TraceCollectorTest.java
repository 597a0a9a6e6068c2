package com.rendarel.apm.bootstrap.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The life of span events on a thread, and when they are reported.
 */
public class TraceCollectorTest {

    private final List<SpanEvent> reported = new ArrayList<SpanEvent>();

    /**
     * Returned by the reporter's keep, so a test can make the collector drop whole segments, as
     * the second test does midway.
     */
    private boolean keep = true;

    @Before
    public void setUp() {
        // Every reported event lands in the list, in reporting order, so tests can check both
        // count and order.
        TraceCollector.setSpanReporter(new TraceCollector.SpanReporter() {
            @Override
            public boolean keep(SpanEvent root) {
                return keep;
            }

            @Override
            public void report(SpanEvent event) {
                reported.add(event);
            }
        });
    }

    @After
    public void tearDown() {
        // Runs after every test, even a failed one, so open spans and the reporter do not carry
        // over into the next test.
        TraceCollector.clear();
        TraceCollector.setSpanReporter(null);
    }

    /**
     * Opens a root span through a StartTraceRequest with the given incoming trace and span ids,
     * either of which may be null.
     */
    private static SpanEvent start(String traceId, String spanId) {
        StartTraceRequest request = new StartTraceRequest("app/Entry", "handle", traceId, spanId, null);
        request.setSource("/orders");
        return TraceCollector.onStart(request);
    }

    @Test
    public void childrenNestAndWaitForTheirRoot() {
        SpanEvent root = start(null, null);
        SpanEvent child = TraceCollector.onStart("app/Dao", "query", "Mysql");
        SpanEvent grandchild = TraceCollector.onStart("app/Net", "send", "Http");
        // With no incoming span id the segment's span id is "1", so the first next span id is
        // "1-1".
        assertEquals("1-1", grandchild.generateNextSpanId());
        // onFinally returns the span it closes, and the parent becomes current again.
        assertSame(grandchild, TraceCollector.onFinally());
        assertSame(child, TraceCollector.getSpanEvent());
        TraceCollector.onFinally();
        // Closed children wait for their root: nothing is reported while the root is open.
        assertTrue(reported.isEmpty());
        TraceCollector.onFinally();
        assertNull(TraceCollector.getSpanEvent());
        // Closing the root reports all three, with the root last.
        assertEquals(3, reported.size());
        assertSame(root, reported.get(2));
        // Parents are linked by event id, while the trace id and span id are shared by every span
        // of the segment.
        assertEquals(root.getEventId(), child.getParentEventId());
        assertEquals(child.getEventId(), grandchild.getParentEventId());
        assertEquals(root.getTraceId(), grandchild.getTraceId());
        assertEquals("1", grandchild.getSpanId());
    }

    @Test
    public void detachedEventIsReportedWhenSentAndDroppedSegmentsAreNot() {
        start("t1", "1-2");
        SpanEvent detached = TraceCollector.onStart("app/Pool", "borrow", "Hikari");
        // Closed with false, this span is left out of the segment's report; only the root goes out
        // below.
        TraceCollector.onFinally(false);
        TraceCollector.onFinally();
        assertEquals(1, reported.size());
        // The root keeps the incoming span id "1-2".
        assertEquals("1-2", reported.get(0).getSpanId());
        // The left-out event is reported only when it is sent explicitly.
        TraceCollector.sendSpanEvent(detached);
        assertSame(detached, reported.get(1));

        // With keep false, neither event of the next segment is reported, so the count stays at 2.
        keep = false;
        start(null, null);
        TraceCollector.onStart("app/Dao", "query", "Mysql");
        TraceCollector.onFinally();
        TraceCollector.onFinally();
        assertEquals(2, reported.size());
    }

    @Test
    public void aParentEndedByAnotherThreadStaysCurrentUntilItsHookEndsIt() {
        SpanEvent root = start(null, null);
        SpanEvent call = TraceCollector.onStart("app/Client", "execute", "Jetcd");
        TraceCollector.onStart("app/Grpc", "call", "GRPCClient");
        // the call's completion, on another thread, before this thread's hooks return
        TraceCollector.onFinallySpanEvent(call);
        TraceCollector.onFinally(false);
        // Although already ended, the call is still the current span, and its own hook is what
        // pops it.
        assertSame(call, TraceCollector.onFinally(false));
        assertSame(root, TraceCollector.onFinally());
        // The third span, closed with false, is not reported; the call is reported ahead of the
        // root.
        assertEquals(2, reported.size());
        assertSame(call, reported.get(0));
    }

    @Test
    public void sampleFilterDecidesNewTracesOnly() {
        StartTraceRequest request = new StartTraceRequest("app/Entry", "handle", null, null, null);
        request.setSampleFilter(new SampleFilter() {
            @Override
            public boolean sample(String source, String httpMethod) {
                return false;
            }
        });
        // With no incoming trace id the filter is consulted, and its false leaves no span: onStart
        // returns null.
        assertNull(TraceCollector.onStart(request));
        StartTraceRequest continued = new StartTraceRequest("app/Entry", "handle", "t2", "1-1", null);
        continued.setSampleFilter(request.getSampleFilter());
        // An incoming trace id bypasses the same rejecting filter, and the trace continues.
        assertEquals("t2", TraceCollector.onStart(continued).getTraceId());
    }

    @Test
    public void errorsAreRecordedForTheSegment() {
        start(null, null);
        TraceCollector.onStart("app/Dao", "query", "Mysql");
        TraceCollector.onError(new IllegalStateException("boom"));
        TraceCollector.onFinally();
        // The child's error is still visible after it closes, with the exception's class name as
        // its type.
        assertTrue(TraceCollector.hasException());
        assertEquals("java.lang.IllegalStateException", TraceCollector.getExceptionType());
    }
}
