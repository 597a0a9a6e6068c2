/*
 * Builds the body sent for one span event by copying its fields, group by group, through the
 * body's setters. The environment id comes from the global identity config, not from the event.
 */
package com.rendarel.apm.core.utils;

import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.integration.access.inbound.EventDataBody;

import java.util.HashMap;

/**
 * Turns a span event into what is sent of it.
 */
public final class ReportDataBuilder {

    private ReportDataBuilder() {
    }

    public static EventDataBody buildEventDataBody(SpanEvent event) {
        EventDataBody body = new EventDataBody(event.getTraceId(), event.getSpanId(), event.getEventId(),
                event.getParentEventId());
        body.setSourceEventId(event.getSourceEventId());
        body.setNextSpanId(event.getNextSpanId());
        body.setGlobalTraceId(event.getGlobalTraceId());
        // Domain id and type come from the event; only the environment id is looked up here.
        body.setDomain(event.getDomainId(), event.getDomainType(), IdentityConfigManager.getEnvId());
        body.setPolicyId(event.getPolicyId());
        body.setUserFlag(event.getUserFlag());
        body.setCall(event.getClassName(), event.getMethod(), event.getKind());
        body.setSource(event.getSource(), event.getRealSource(), event.getHttpMethod());
        body.setTime(event.getStartTime(), event.getTimeUsed());
        body.setError(event.getHasError(), event.isSpanError(), event.getErrorReasons(), event.getExceptionType());
        body.setCode(event.getCode());
        body.setAsync(event.isAsync());
        body.setChildrenEventCount(event.getChildrenEventCount());
        // A copy, so entries put into the event's tags later do not change the body.
        body.setTags(new HashMap<String, Object>(event.getTags()));
        return body;
    }
}
