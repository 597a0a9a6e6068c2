package com.rendarel.apm.bootstrap.plugin.kafka.collector.aggregator;

/**
 * One entry of the "kafkaMethodPatterns" parameter: a regular expression on Java class names and
 * the comma-separated names of the methods that consume records (blank: every method of the class).
 */
public class MethodPattern {

    private String className;

    private String methodNames;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodNames() {
        return methodNames;
    }

    public void setMethodNames(String methodNames) {
        this.methodNames = methodNames;
    }
}
