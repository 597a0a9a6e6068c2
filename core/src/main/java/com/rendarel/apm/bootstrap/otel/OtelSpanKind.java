package com.rendarel.apm.bootstrap.otel;

/**
 * OpenTelemetry span kinds.
 */
public enum OtelSpanKind {

    /**
     * Span roles in a trace, matching the OpenTelemetry kinds.
     */
    INTERNAL, SERVER, CLIENT, PRODUCER, CONSUMER;
}
