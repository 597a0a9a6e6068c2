/*
 * Captures trace context when a DelayedClientCall starts. The current span event, global trace id
 * and user flag go into a new map attached to the instance, replacing any earlier attribute.
 * DelayedSetRealCallInterceptor later hands this map to the real call.
 */
package com.rendarel.apm.plugin.grpc.client.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.grpc.GRPCContext;
import com.rendarel.apm.plugin.grpc.client.collector.ClientCollector;

import java.util.HashMap;
import java.util.Map;

public class DelayedClientCallInterceptor implements Interceptor {

    public Object[] onStart(Object instance, Object[] args, String className, String methodName) {
        if (ClientCollector.INSTANCE.isEnable()) {
            // The span event may be null and is stored as is; the real call then finds an
            // attribute already set, adopts no span event and sends no trace headers.
            SpanEvent spanEvent = TraceCollector.getSpanEvent();

            if (instance instanceof TransformAccess) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put(GRPCContext.EVENT_KEY, spanEvent);
                map.put(GRPCContext.GTRACEID_KEY, TraceCollector.G_TRACE_ID_THREAD_LOCAL.get());
                map.put(GRPCContext.USER_FLAG_KEY, TraceCollector.USER_FLAG_THREAD_LOCAL.get());
                ((TransformAccess) instance).setLopsAttribute(map);
            }
        }

        return null;
    }

    public void onError(Object instance, Object[] args, Throwable t, String className,
            String methodName) {

    }

    public void onFinally(Object instance, Object[] args, Object rv, String className,
            String methodName) {

    }
}
