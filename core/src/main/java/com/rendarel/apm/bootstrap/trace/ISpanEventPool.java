package com.rendarel.apm.bootstrap.trace;

/**
 * Lends span events and takes them back once they are reported.
 */
public interface ISpanEventPool {

    SpanEvent get(String traceId, String spanId, String domainId);

    /**
     * @return a child event of the given one
     */
    SpanEvent get(SpanEvent root);

    /**
     * The caller must stop using the event once it is handed back.
     */
    void recycle(SpanEvent event);
}
