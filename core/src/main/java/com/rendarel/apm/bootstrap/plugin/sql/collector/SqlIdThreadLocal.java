/*
 * Holds the current thread's statement id, set by JdbcStatsAggregator.onStart and reset by its
 * onFinally.
 */
package com.rendarel.apm.bootstrap.plugin.sql.collector;

public class SqlIdThreadLocal {
    public static final ThreadLocal<String> THREAD_LOCAL = new ThreadLocal<String>();
}
