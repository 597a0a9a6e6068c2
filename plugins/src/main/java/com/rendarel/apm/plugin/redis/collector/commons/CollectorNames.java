/*
 * Tag names that the Redisson listeners register with CollectorManager.addTag.
 */
package com.rendarel.apm.plugin.redis.collector.commons;

public class CollectorNames {

    public final static String REDIS = "Redis";
    public final static String JEDIS = "Jedis";
    public final static String LETTUCE = "Lettuce";
    public final static String REDISSON = "Redisson";

}
