/*
 * Carries what the agent records about one Dubbo call: which side handled it, service unique name,
 * method, protocol, application and the span event tied to it. Every field is final and set only
 * in the constructor, with no checks or defaults, so null arguments are kept as null and returned
 * by the getters.
 */
package com.rendarel.apm.plugin.dubbo.collector.common;

import com.rendarel.apm.bootstrap.trace.SpanEvent;

/**
 * agent处理dubbo请求类
 */
public class TransformAccessRequest {
    private final String side;
    private final String serviceUniqueName;
    private final String method;
    private final String protocol;
    private final String application;
    private final SpanEvent apmSpanEvent;

    public TransformAccessRequest(String side, String serviceUniqueName, String method, String protocol, String application, SpanEvent apmSpanEvent) {
        this.side = side;
        this.serviceUniqueName = serviceUniqueName;
        this.method = method;
        this.protocol = protocol;
        this.application = application;
        this.apmSpanEvent = apmSpanEvent;
    }

    public String getSide() {
        return side;
    }

    public String getServiceUniqueName() {
        return serviceUniqueName;
    }

    public String getMethod() {
        return method;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getApplication() {
        return application;
    }

    public SpanEvent getApmSpanEvent() {
        return apmSpanEvent;
    }

}
