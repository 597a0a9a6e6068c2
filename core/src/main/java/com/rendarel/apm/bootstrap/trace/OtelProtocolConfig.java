/*
 * Holds the export endpoint, headers and service name as given to the constructor. They are set
 * only there and read back through the getters.
 */
package com.rendarel.apm.bootstrap.trace;

import java.util.Map;

/**
 * Where OpenTelemetry spans are exported.
 */
public class OtelProtocolConfig {

    private String endpoint;

    private Map<String, String> headers;

    private String serviceName;

    /**
     * No argument is checked, so any of them may be null.
     */
    public OtelProtocolConfig(String endpoint, Map<String, String> headers, String serviceName) {
        this.endpoint = endpoint;
        this.headers = headers;
        this.serviceName = serviceName;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getServiceName() {
        return serviceName;
    }
}
