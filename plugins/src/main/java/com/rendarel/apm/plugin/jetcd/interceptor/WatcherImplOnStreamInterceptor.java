/*
 * Traces each watch-listener callback as its own span on the calling thread, then puts back
 * whatever span was current before it. onStart reads the listener from the intercepted object's
 * captured fields and saves the current span in JetcdContext.SAVED_SPANEVENT_LOCAL. It then starts
 * a "Jetcd" span named after the listener class and method, makes that span current, and tags it
 * from a WatchResponse argument if one is passed. onError records the throwable and sets
 * JetcdContext.HAS_ERROR_LOCAL. onFinally closes the span with 200 or 500, restores the saved span
 * and clears both thread locals, so all three callbacks must run on the same thread in that order.
 */
package com.rendarel.apm.plugin.jetcd.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.jetcd.JetcdContext;
import com.rendarel.apm.plugin.jetcd.JetcdUtils;
import com.rendarel.apm.plugin.jetcd.collector.JetcdCollector;

import io.etcd.jetcd.Watch;
import io.etcd.jetcd.api.Event;
import io.etcd.jetcd.api.WatchResponse;

import java.util.List;

public class WatcherImplOnStreamInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object invoker, Object[] args, String className, String methodName) {
        try {
            if (JetcdCollector.INSTANCE.isEnable()) {
                // The listener sits at index 2 of the captured fields. A missing attribute or a
                // failed cast throws into the catch below, which logs it, and no span is started
                // for this call.
                Object[] attributes = ((AttributeAccess) invoker).getLopsFileds();
                Watch.Listener watchListener = (Watch.Listener) attributes[2];
                // The span source joins the listener's runtime class and the intercepted method,
                // e.g. listener class a.b.MyListener and method onNext give
                // "a.b.MyListener#onNext".
                String url = watchListener.getClass().getName() + "#" + methodName;

                JetcdCollector.onWatcherStart(url);

                //WatcherImpl#MyListener#onNext之间插入Watcher span，防止SpanEvent覆盖
                SpanEvent preSpanEvent = TraceCollector.getSpanEvent();

                // Only a non-null span is saved; with no enclosing span, onFinally finds nothing
                // to restore and leaves the newly closed span as it is.
                if (preSpanEvent != null) {
                    JetcdContext.SAVED_SPANEVENT_LOCAL.set(preSpanEvent);
                }

                StartTraceRequest startTraceRequest = new StartTraceRequest(className, methodName,
                        null, null, null);
                startTraceRequest.setRealSource(url);
                startTraceRequest.setSource(url);
                startTraceRequest.setKind("Jetcd");
                // Sampling for watcher spans is decided by JetcdWatcherSampleFilter rather than by
                // any default filter.
                startTraceRequest.setSampleFilter(new JetcdWatcherSampleFilter());

                SpanEvent spanEvent = TraceCollector.onStart(startTraceRequest);
                // The new span is made current so that anything traced inside the listener
                // callback attaches to it, not to the saved outer span.
                TraceCollector.setSpanEvent(spanEvent);

                // Only a first argument that is a WatchResponse yields response tags; an empty
                // args array or any other argument type leaves the span untagged.
                if (args.length >= 1 && args[0] instanceof WatchResponse) {
                    WatchResponse watchResponse = (WatchResponse) args[0];
                    addTag4WatchResponse(watchResponse, spanEvent);
                }
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
        // An empty array is returned on every path, including when collection is disabled or an
        // exception was logged.
        return new Object[0];
    }

    /**
     * add tag for watch response
     *
     * @param watchResponse
     * @param spanEvent
     */
    private static void addTag4WatchResponse(WatchResponse watchResponse, SpanEvent spanEvent) {
        // Both arguments are checked for null, so a null span from TraceCollector.onStart simply
        // skips tagging.
        if (watchResponse != null && spanEvent != null) {
            long watchId = watchResponse.getWatchId();
            boolean created = watchResponse.getCreated();
            boolean canceled = watchResponse.getCanceled();
            long compactRevision = watchResponse.getCompactRevision();
            String cancelReason = JetcdUtils.getTruncatedTag(watchResponse.getCancelReason());
            List<Event> events = watchResponse.getEventsList();

            // watch_id is tagged on every response, while created and the cancel details are added
            // only when their flags are true.
            spanEvent.addTag("watch_id", String.valueOf(watchId));

            if (created) {
                spanEvent.addTag("created", String.valueOf(true));
            }

            // The cancel reason, compact revision and event list are recorded only for cancelled
            // responses; an ordinary event response carries just watch_id (plus created if set).
            if (canceled) {
                spanEvent.addTag("cancelled", String.valueOf(true));
                spanEvent.addTag("cancelled reason", cancelReason);
                spanEvent.addTag("compact_revision", String.valueOf(compactRevision));
                spanEvent.addTag("events", JetcdUtils.getEventsAsTag(events));
            }
        }
    }

    @Override
    public void onError(Object invoker, Object[] args, Throwable throwable, String className,
            String methodName) {
        try {
            if (JetcdCollector.INSTANCE.isEnable()) {
                TraceCollector.onError(throwable);
                JetcdCollector.onException(throwable);
                // The flag is what makes onFinally report 500 instead of 200 for this callback.
                JetcdContext.HAS_ERROR_LOCAL.set(true);
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }

    @Override
    public void onFinally(Object invoker, Object[] args, Object result, String className,
            String methodName) {
        try {
            if (JetcdCollector.INSTANCE.isEnable()) {
                // Boolean.TRUE.equals treats a never-set flag (null) as success, so a callback
                // that never reached onError reports 200.
                boolean success = !Boolean.TRUE.equals(JetcdContext.HAS_ERROR_LOCAL.get());

                JetcdCollector.onWatcherFinally();

                TraceCollector.onFinally(success ? 200 : 500);

                // Restoring happens after the watcher span is closed, so the thread goes back to
                // the span it had before onStart.
                if (JetcdContext.SAVED_SPANEVENT_LOCAL.get() != null) {
                    TraceCollector.setSpanEvent(JetcdContext.SAVED_SPANEVENT_LOCAL.get());
                }

                // Both thread locals are removed so that the next callback on a reused thread
                // neither restores a stale span nor inherits an error flag.
                JetcdContext.SAVED_SPANEVENT_LOCAL.remove();
                JetcdContext.HAS_ERROR_LOCAL.remove();
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }

}
