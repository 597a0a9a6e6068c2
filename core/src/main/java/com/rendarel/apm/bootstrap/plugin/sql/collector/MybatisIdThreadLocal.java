/*
 * Holds, per thread, a map from raw SQL text to MyBatis statement id, which
 * JdbcStatsAggregator.onStart reads.
 */
package com.rendarel.apm.bootstrap.plugin.sql.collector;

import java.util.Map;

public class MybatisIdThreadLocal {

    public static final ThreadLocal<Map<String,String>> THREAD_LOCAL = new ThreadLocal<Map<String,String>>();

}
