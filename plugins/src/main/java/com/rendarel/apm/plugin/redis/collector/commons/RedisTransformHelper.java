package com.rendarel.apm.plugin.redis.collector.commons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the Redis clients' plug-ins share: which client methods are commands, which commands read
 * values (and count hits), and which commands' arguments may be recorded.
 */
public final class RedisTransformHelper {

    /**
     * The methods of Jedis and BinaryJedis that send no command of their own: connection handling,
     * accessors, and helpers that the commands call.
     */
    public static final Set<String> NOT_INTERCEPTOR_METHOD_NAMES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "connect", "disconnect", "close", "isConnected", "isBroken", "getClient", "getDB", "setDataSource",
            "resetState", "pipelined", "toString", "hashCode", "equals", "checkIsInMultiOrPipeline", "getTupledSet",
            "getKeysAndTimeout", "getParams", "getParamsWithBinary", "initializeFromClientConfig", "initializeFromURI",
            "createClientFromURI")));

    /**
     * The commands that read values, in lower case: a call that finds a value is a hit.
     */
    public static final Set<String> HIT_METHOD_SET = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "get", "mget", "getset", "getex", "getdel", "getrange", "hget", "hmget", "hgetall", "lindex", "lrange",
            "smembers", "zrange", "zscore")));

    /**
     * The commands whose arguments carry credentials: they are neither recorded nor traced.
     */
    private static final Set<String> NOT_PARSE_BODY_COMMANDS = new HashSet<String>(Arrays.asList("auth", "hello"));

    private RedisTransformHelper() {
    }

    /**
     * The set holds lower-case names, so the argument is lowered first: "GET" and "get" both
     * match. Null is never a hit.
     */
    public static boolean isHitMethod(String methodName) {
        return methodName != null && HIT_METHOD_SET.contains(methodName.toLowerCase());
    }

    /**
     * @param resultStr the result as text, "" for none
     * @return whether the read found a value: a result that is neither null, empty nor blank text
     */
    public static boolean isHit(Object result, String method, String resultStr) {
        if (result == null) {
            return false;
        }
        // Collections and maps count by size alone, so an empty list from mget is a miss while a
        // list of nulls is a hit.
        if (result instanceof Collection) {
            return !((Collection<?>) result).isEmpty();
        }
        if (result instanceof Map) {
            return !((Map<?, ?>) result).isEmpty();
        }
        // Any other result counts by its text: null or "" is a miss, any other string a hit.
        return resultStr != null && !resultStr.isEmpty();
    }

    public static boolean needParseBody(String cmd) {
        // Matching ignores case, so "AUTH" is excluded too. A null command gives false, as auth
        // does.
        return cmd != null && !NOT_PARSE_BODY_COMMANDS.contains(cmd.toLowerCase());
    }

    /**
     * @return the nodes in order, joined by commas, "" for none
     */
    public static String normalizeList(List<String> nodes) {
        if (nodes == null) {
            return "";
        }
        // Sorting a copy leaves the caller's list untouched and makes the text independent of
        // order: [b, a] gives "a,b". Two or more elements with a null among them make the sort
        // throw NullPointerException.
        List<String> sorted = new ArrayList<String>(nodes);
        Collections.sort(sorted);
        StringBuilder joined = new StringBuilder();
        for (String node : sorted) {
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(node);
        }
        return joined.toString();
    }
}
