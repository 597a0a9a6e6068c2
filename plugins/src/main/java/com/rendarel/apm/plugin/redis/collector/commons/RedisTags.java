/*
 * Aggregation tag keys for Redis calls, named in lowercase.
 */
package com.rendarel.apm.plugin.redis.collector.commons;

/**
 * Redis的聚合标签，String枚举
 */
public enum RedisTags {
    option,args,result,host, hit, blob, resultSize, argsSize
}
