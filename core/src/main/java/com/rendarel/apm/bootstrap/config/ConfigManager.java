/*
 * Exposes agent-wide collection settings as static volatile fields, read through static getters,
 * plus one shared request-trace sampling quota.
 */
package com.rendarel.apm.bootstrap.config;

/**
 * Agent-wide collection settings, with their defaults.
 */
public final class ConfigManager {

    private static volatile boolean hideExceptionMessage = false;

    private static volatile int slowSqlThreshold = 1000;

    private static volatile boolean parseRedisBody = false;

    private static volatile int parseRedisLength = 1024;

    /**
     * One instance for the agent's lifetime, so every caller shares the same sampleCount and
     * thresholds.
     */
    private static final Stats REQUEST_TRACE_COUNT_STATS = new Stats();

    private ConfigManager() {
    }

    public static boolean isHideExceptionMessage() {
        return hideExceptionMessage;
    }

    public static int getSlowSqlThreshold() {
        return slowSqlThreshold;
    }

    public static boolean isParseRedisBody() {
        return parseRedisBody;
    }

    public static int getParseRedisLength() {
        return parseRedisLength;
    }

    /**
     * Returns the same Stats object on every call.
     */
    public static Stats getRequestTranceCountStats() {
        return REQUEST_TRACE_COUNT_STATS;
    }
}
