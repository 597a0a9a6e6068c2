package com.rendarel.apm.bootstrap.plugin.kafka.collector.aggregator;

/**
 * One entry of the "kafkaMethodPatterns" parameter, as the JavaMethod collector's: a regular expression on
 * Java class names and the comma-separated names of the methods that handle records (blank: all of them).
 */
public class MethodPattern extends com.rendarel.apm.bootstrap.plugin.collector.method.MethodPattern {
}
