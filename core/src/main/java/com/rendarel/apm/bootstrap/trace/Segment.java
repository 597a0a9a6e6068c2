package com.rendarel.apm.bootstrap.trace;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the events of one segment share. The events that finish before the root wait here for the
 * root's sampling decision.
 */
final class Segment {

    final SpanEvent root;

    /**
     * Both counters start at 0, so the root gets event number 1 and the first outgoing span gets
     * suffix 1.
     */
    private final AtomicInteger eventNumbers = new AtomicInteger();

    private final AtomicInteger spanNumbers = new AtomicInteger();

    /**
     * Guarded by this object's lock, like kept.
     */
    private List<SpanEvent> waiting = new ArrayList<SpanEvent>();

    private Boolean kept;

    /**
     * The type of the first exception that onError recorded in the segment.
     */
    volatile String exceptionType;

    Segment(SpanEvent root) {
        this.root = root;
    }

    int nextEventNumber() {
        return eventNumbers.incrementAndGet();
    }

    int nextSpanNumber() {
        return spanNumbers.incrementAndGet();
    }

    /**
     * @return null while the root is open (the event then waits), else whether the segment is kept
     */
    synchronized Boolean finish(SpanEvent event) {
        if (kept == null) {
            waiting.add(event);
        }
        return kept;
    }

    /**
     * Decides the segment once its root is finished.
     *
     * @return the events that waited, the root last
     */
    synchronized List<SpanEvent> decide(boolean keep) {
        kept = keep;
        List<SpanEvent> events = waiting;
        // The caller owns the returned list. After the first decide, finish no longer buffers, so
        // a second decide returns an empty list.
        waiting = new ArrayList<SpanEvent>();
        return events;
    }
}
