package com.rendarel.apm.bootstrap.plugin.interceptor;

import java.util.List;

/**
 * The thread state that the async interceptors share.
 */
final class AsyncLocal {

    /**
     * Set while a hooked executor or thread set-up call runs, so that calls nested in it are left
     * alone.
     */
    static final ThreadLocal<Boolean> CONTEXT = new ThreadLocal<Boolean>();

    /**
     * Set when the hooked call opened an ASYNC_THREAD span, which its onFinally ends.
     */
    static final ThreadLocal<Boolean> ONSTART = new ThreadLocal<Boolean>();

    /**
     * The nine context values (traceId, nextSpanId, gtraceId, txName, userFlag, txTag, policyId,
     * otelTraceId, otelSpanId) of the thread being set up; inheritable, so the new thread gets a
     * copy for its run().
     */
    static final InheritableThreadLocal<List<Object>> LIST_INHERITABLE_THREAD_LOCAL = new InheritableThreadLocal<List<Object>>();

    /**
     * Never instantiated; only the static thread locals are used. Being package-private, the class
     * and its fields are reachable only from this package.
     */
    private AsyncLocal() {
    }
}
