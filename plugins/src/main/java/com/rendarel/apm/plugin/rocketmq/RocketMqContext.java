/*
 * Shared key names for RocketMQ tracing, plus per-thread state. REFORMATTED_CLIENT_ID names an
 * entry in a client config's attribute map, and RocketMqUtils reads RENDAREL_TRACEID and
 * START_DELIVER_TIME as message property keys. The ThreadLocal fields give each thread its own
 * value. getContext lazily creates a thread's map, so every caller on one thread sees the same
 * entries.
 */
package com.rendarel.apm.plugin.rocketmq;

import java.util.HashMap;
import java.util.Map;

public class RocketMqContext {
    public static final String ROCKET_MQ = "RocketMq";

    public static final String CLIENT_ID = "clientId";
    public static final String GROUP = "group";
    public static final String PID = "pid";
    public static final String TOPIC = "topic";
    public static final String QUEUE = "queue";
    public static final String BROKER = "broker";
    public static final String BROKER_NAME = "brokerName";
    public static final String BROKER_ADDRESS = "brokerAddr";
    public static final String MESSAGE_QUEUE = "messageQueue";
    public static final String QUEUE_ID = "queueId";
    public static final String TAGS = "tags";
    public static final String SEND_RESULT = "sendResult";
    public static final String MSG_COUNT = "msgCount";
    public static final String MSG_BYTES = "msgBytes";
    public static final String MSG_ID = "messageId";
    public static final String QUEUE_OFFSET = "queueOffset";
    public static final String STATUS = "status";
    public static final String IS_SUCCESS = "isSuccess";
    public static final String RECONSUME_TIMES = "reconsumeTimes";
    public static final String CONSUME_LISTENER = "consumeListener";

    public static final String CLIENT_CONFIG = "clientConfig";
    public static final String REFORMATTED_CLIENT_ID = "reformattedClientId";
    public static final String IS_DEFAULT_INSTANCE_NAME = "isDefaultInstanceName";

    public static final String MESSAGE_LISTENER = "messageListener";
    public static final String CONSUMER_IMP = "consumerImp";
    public static final String REGISTERED_HOOK = "registeredHook";
    public static final String CURRENT_CONSUMING_THREAD_COUNT = "currentConsumingThreadCount";
    public static final String MAX_CONSUMING_POOL_SIZE = "maxConsumingPoolSize";
    public static final String CONSUMING_THREAD_UPPER_LIMIT = "consumingThreadUpperLimit";
    public static final String CURRENT_CONSUME_REQUEST_QUEUE_SIZE = "currentConsumeRequestQueueSize";
    public static final String MAX_CONSUME_REQUEST_QUEUE_SIZE = "maxConsumeRequestQueueSize";

    public static final String TRANSACTION_ID = "transactionId";
    public static final String LOCAL_TRANSACTION_STATE = "localTransactionState";

    /**
     * Message property key that carries the trace id; setMsgTraceId writes it only when it is
     * absent, and getMsgTraceId and getMsgsTraceId read it.
     */
    public static final String RENDAREL_TRACEID = "rendaRelTraceId";
    public static final String PRODUCE_TRACEID = "produce-traceid";
    /**
     * Message property key whose value getDeliverTimeDiffs collects; a value that is missing or
     * cannot be parsed into a number is reported as None.
     */
    public static final String START_DELIVER_TIME = "__STARTDELIVERTIME";
    public static final String DELIVER_TIME_DIFF = "storeTimestamp - startDeliverTime";

    public static final String STATS = "stats";
    public static final String START_TIME = "startTime";
    public static final String SPAN_EVENT = "spanEvent";
    public static final String HAS_ERROR = "hasError";
    public static final String NAMESERVER = "nameServer";
    public static final String CLIENT_ID_RECORD = "clientIdRecord";
    public static final String TOPIC_RECORD = "topicRecord";
    public static final String QUEUE_RECORD = "queueRecord";
    public static final String RECORDS = "records";

    public static final String CONTEXT = "context";

    /**
     * Each ThreadLocal starts empty on every thread, so get returns null until that thread sets a
     * value; a Boolean read from IS_IN_CONSUME_LOCAL must be null-checked before unboxing.
     */
    public static final ThreadLocal<String> NAMESERVER_LOCAL = new ThreadLocal();
    public static final ThreadLocal<Boolean> IS_IN_CONSUME_LOCAL = new ThreadLocal();
    public static final ThreadLocal<Throwable> CONSUME_EXCEPTION_LOCAL = new ThreadLocal();
    public static final ThreadLocal<Map<String, Object>> CONTEXT_LOCAL = new ThreadLocal();

    /**
     * Returns the calling thread's map and creates and stores an empty HashMap on first use; later
     * calls on that thread return the same map, and this class never removes it, so entries stay
     * until some caller removes them.
     */
    public static Map<String, Object> getContext() {
        Map<String, Object> res = CONTEXT_LOCAL.get();
        if (res == null) {
            res = new HashMap<String, Object>();
            CONTEXT_LOCAL.set(res);
        }
        return res;
    }
}
