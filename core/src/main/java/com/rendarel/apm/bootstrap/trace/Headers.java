package com.rendarel.apm.bootstrap.trace;

/**
 * The headers that carry a trace across processes; lower case, so that gRPC metadata takes them.
 */
public enum Headers {
    TRACE_ID("apm-trace-id"),
    SPAN_ID("apm-span-id"),
    SOURCE_EVENT_ID("apm-source-event-id"),
    GTRACE_ID("apm-gtrace-id"),
    USER_FLAG("apm-user-flag"),
    POLICY_ID("apm-policy-id"),
    TXNANE_ID("apm-tx-name"),
    ENV_ID("apm-env-id"),
    DOMAIN_ID("apm-domain-id"),
    DOMAIN_TYPE("apm-domain-type"),
    /**
     * The last two carry no "apm-" prefix; "traceparent" is the W3C Trace Context header name.
     */
    CSE_CONTEXT("x-cse-context"),
    OTEL_HEADER("traceparent");

    private final String value;

    Headers(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
