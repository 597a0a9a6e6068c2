/*
 * Process-wide settings for building tags, kept in volatile statics so that a value set on one
 * thread is seen by readers on other threads. JetcdUtils reads the length cap and the parse-value
 * switch on each call, and JetcdCollector.parseParameter sets the switch.
 */
package com.rendarel.apm.plugin.jetcd;

public class JetcdConfig {
    private static volatile int tagMaxLength = 500;
    private static volatile boolean parseValue = false;
    private static volatile int primaryKeyLengthLimit = 100;

    public static int getTagMaxLength() {
        return tagMaxLength;
    }

    public static void setTagMaxLength(int tagMaxLength) {
        JetcdConfig.tagMaxLength = tagMaxLength;
    }

    public static boolean isParseValue() {
        return parseValue;
    }

    public static void setParseValue(boolean parseValue) {
        JetcdConfig.parseValue = parseValue;
    }

    public static int getPrimaryKeyLengthLimit() {
        return primaryKeyLengthLimit;
    }

    public static void setPrimaryKeyLengthLimit(int primaryKeyLengthLimit) {
        JetcdConfig.primaryKeyLengthLimit = primaryKeyLengthLimit;
    }
}
