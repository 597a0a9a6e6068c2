/*
 * Opens a span of kind Jetcd at the start of each intercepted call and closes it in onFinally
 * without a status code. It adds at most one tag, chosen by the shape of the arguments or the
 * target. The two hooks pair up on the same thread through TraceCollector's current span. onError
 * is empty, so a thrown exception is not recorded on this span here.
 */
package com.rendarel.apm.plugin.jetcd.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.jetcd.JetcdUtils;
import com.rendarel.apm.plugin.jetcd.collector.JetcdCollector;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Watch;
import io.etcd.jetcd.api.LeaderRequest;
import io.etcd.jetcd.options.WatchOption;

/**
 * Traces jetcd calls that are not unary requests: election leader requests, watch creation and watch close.
 */
public class NonUnaryOnTraceInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object target, Object[] args, String className, String methodName) {
        try {
            if (!JetcdCollector.INSTANCE.isEnable()) {
                return new Object[0];
            }

            // The span is started whatever the arguments are. A call matching none of the branches
            // below gets a span with no request tag.
            SpanEvent spanEvent = TraceCollector.onStart(className, methodName, "Jetcd");
            if (spanEvent != null) {
                // Two arguments with a LeaderRequest first go to the election parser. Three
                // arguments with a ByteSequence and a WatchOption become a watch-create tag.
                if (args.length == 2 && args[0] instanceof LeaderRequest) {
                    RequestProcessHelper.parseAndProcessElectionRequest(args[0], spanEvent);
                } else if (args.length == 3 && args[0] instanceof ByteSequence && args[1] instanceof WatchOption) {
                    spanEvent.addTag("watchCreateRequest",
                            JetcdUtils.getWatchCreateRequestAsTag((ByteSequence)args[0], (WatchOption)args[1]));
                } else if (target instanceof Watch.Watcher && methodName.equals("close")) {
                    // The fourth target field must be the watch id as a Long. A failed cast is
                    // caught and logged, and the span stays open for onFinally to close.
                    Long id = (Long) ((AttributeAccess)target).getLopsFileds()[3];
                    spanEvent.addTag("watchCancelRequest", JetcdUtils.getWatchCancelRequestAsTag(id));
                }
            }

        } catch (Exception nonUnaryOnTraceException) {
            LogFactory.getLogger().log(Level.SEVERE, "", nonUnaryOnTraceException);
        }
        return new Object[0];
    }

    @Override
    public void onError(Object target, Object[] args, Throwable throwable, String className, String methodName) {

    }

    @Override
    public void onFinally(Object target, Object[] args, Object result, String className, String methodName) {
        try {
            if (!JetcdCollector.INSTANCE.isEnable()) {
                return;
            }
            // Runs only while the collector is enabled, matching the guard in onStart so that each
            // started span is closed.
            TraceCollector.onFinally();
        } catch (Exception nonUnaryOnTraceException) {
            LogFactory.getLogger().log(Level.SEVERE, "", nonUnaryOnTraceException);
        }
    }

}
