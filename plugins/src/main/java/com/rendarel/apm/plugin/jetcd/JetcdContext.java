/*
 * Shared string keys and per-thread slots for Jetcd tracing. The key constants label fields in the
 * tag strings that JetcdUtils builds and name the primary-key columns of the request aggregator.
 * They also index the context map that JetcdUnaryRpcAggregator carries between the start and the
 * end of an async call. The static ThreadLocals give each thread its own slot for a context map, a
 * service type, an error flag and a saved span event.
 */
package com.rendarel.apm.plugin.jetcd;

import com.rendarel.apm.bootstrap.trace.SpanEvent;

import java.util.Map;

public class JetcdContext {
    // connection level
    public static final String ENDPOINTS = "endpoints";

    public static final String WATCH_CREATE_REQUEST = "watchCreateRequest";
    public static final String WATCH_CANCEL_REQUEST = "watchCancelRequest";
    // request related
    // PUT
    public static final String KEY = "key";
    public static final String VALUE = "value";
    public static final String LEASE = "lease";
    // DELETE
    public static final String RANGE_END = "range_end";
    public static final String LIMIT = "limit";
    public static final String DELETED = "deleted";
    // Commons
    public static final String REVISION = "revision";
    public static final String PHYSICAL = "physical";
    public static final String SERIALIZABLE = "serializable";
    // TXN
    public static final String MIN_CREATE_REVISION = "min_create_revision";
    public static final String MAX_CREATE_REVISION = "max_create_revision";
    public static final String MIN_MOD_REVISION = "min_mod_revision";
    public static final String MAX_MOD_REVISION = "max_mod_revision";

    // response related
    // PUT, DELETE
    public static final String TYPE = "type";
    public static final String KV = "kv";
    public static final String PREV_KV = "prev_kv";
    public static final String IGNORE_VALUE = "ignore_value";
    public static final String IGNORE_LEASE = "ignore_lease";
    // ELECTION
    public static final String NAME = "name";
    public static final String LEADER = "leader";
    // GET, ELECTION(KV), Lock
    public static final String KVS = "kvs";
    public static final String KEYS = "keys";
    public static final String MORE = "more";
    // commons
    public static final String REV = "rev";
    public static final String COUNT = "count";
    public static final String WATCH_ID = "watch_id";
    public static final String CREATED = "created";
    public static final String CANCELLED = "cancelled";
    public static final String CANCELLED_REASON = "cancelled reason";
    public static final String COMPACT_REVISION = "compact_revision";
    // WATCH
    public static final String EVENTS = "events";

    public static final String TTL = "ttl";
    public static final String ID = "id";
    public static final String START_REVISION = "start_revision";

    public static final String RESPONDED_TTL = "responded ttl";
    public static final String RESPONDED_ID = "responded id";

    public static final String ERROR = "error";

    public static final String LISTENER = "listener";
    public static final String OBSERVERS = "observers";

    /**
     * Second primary-key column of JetcdUnaryRpcAggregator, after ENDPOINTS.
     */
    public static final String REQUEST = "request";

    /**
     * Key in the async context map for the value returned by JetcdStats.onStart; onFinallyAsync
     * subtracts it from System.nanoTime to get the elapsed time.
     */
    public static final String START_TIME = "startTime";

    /**
     * Key in the same map for the JetcdStats entry that the call is counted against.
     */
    public static final String STATS = "stats";
    public static final String SPAN_EVENT = "spanEvent";
    // Thread local
    public static final String SERVICE_TYPE = "serviceType";

    public static final String COLLECTOR_CONTEXT = "collectorContext";

    /**
     * These fields are static, so each ThreadLocal is a single slot per thread shared by every
     * user of this class. A value stays on the thread until it is set again or removed.
     */
    public static final ThreadLocal<Map<String, Object>> COLLECTOR_CONTEXT_LOCAL = new ThreadLocal<Map<String, Object>>();

    public static final ThreadLocal<JetcdServiceType> SERVICE_TYPE_LOCAL = new ThreadLocal<JetcdServiceType>();
    public static final ThreadLocal<Boolean> HAS_ERROR_LOCAL = new ThreadLocal<Boolean>();
    public static final ThreadLocal<SpanEvent> SAVED_SPANEVENT_LOCAL = new ThreadLocal<SpanEvent>();

}
