package com.rendarel.apm.plugin.dubbo.collector.sampling;

/**
 * One entry of the "excludeMethods" parameter (JSON): the Dubbo methods whose calls are not sampled.
 * A field that is blank or "*" matches every value.
 */
public class MethodPattern {

    private String group;

    private String service;

    private String version;

    private String method;

    /**
     * All four fields must match, each compared on its own.
     */
    public boolean matches(String group, String service, String version, String method) {
        return matches(this.group, group) && matches(this.service, service) && matches(this.version, version)
                && matches(this.method, method);
    }

    private static boolean matches(String pattern, String value) {
        // "*" works only as a whole field, not inside one. Other patterns must equal the value
        // exactly, case included, and a null value matches only a wildcard.
        return pattern == null || pattern.trim().isEmpty() || "*".equals(pattern) || pattern.equals(value);
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setMethod(String method) {
        this.method = method;
    }
}
