/*
 * Holds MongoDB statistics settings: a default formatted-length limit and a switch for also
 * rendering unmasked commands.
 */
package com.rendarel.apm.plugin.mongodb;

public final class MongoStatsConfig {

    //默认格式化后最大长度
    public static final int DEFAULT_MAXIMUM_REFORMATTED_LENGTH = 2000;

    /**
     * Volatile, so a value set by one thread is seen by the threads building statistics.
     */
    public static volatile boolean isParseOriginalCommand = false;

    public static void setIsParseOriginalCommand(boolean isParse) {
        isParseOriginalCommand = isParse;
    }
}
