/*
 * Traces the delivery of a received message to the client's callback, on the thread that runs
 * deliverMessage. onStart builds a trace request of kind PahoSubscriber whose source is
 * serverUri@topic, starts the trace, and opens the subscriber collector's row for that source.
 * onError marks both the trace and that row as failed. onFinally closes the trace with status 500
 * or 200 and closes the row by trace id. All three hooks find their state through the span that
 * TraceCollector keeps for the current thread, so they depend on running on the same thread in
 * that order.
 */
package com.rendarel.apm.plugin.paho.mqttv3.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mqtt.collector.PahoSubscriberCollector;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.paho.mqttv3.PahoV3SampleFilter;

import org.eclipse.paho.client.mqttv3.internal.ClientComms;

public class DeliverMessageInterceptor implements Interceptor {

    /**
     * 拦截方法deliverMessage()
     *
     */
    @Override
    public Object[] onStart(Object target, Object[] args, String targetClassName, String targetMethodName) {
        try {
            if (PahoSubscriberCollector.INSTANCE.isEnable()) {
                // The ClientComms is not a parameter here; it is taken from the first field the
                // target exposes through AttributeAccess.
                ClientComms comms = (ClientComms) ((AttributeAccess) target).getLopsFileds()[0];

                String serverUri = comms.getClient().getServerURI();
                // The first argument of deliverMessage is the topic the message arrived on.
                String topicName = (String) args[0];        //String

                // The source joins server URI and topic, e.g. URI U and topic a/b give "U@a/b",
                // and it keys the collector row as well as the trace.
                String target_source = serverUri + "@" + topicName;

                //spanEvent
                StartTraceRequest startTraceRequest = new StartTraceRequest(targetClassName,
                        targetMethodName, "", "", "");
                startTraceRequest.setKind("PahoSubscriber");
                startTraceRequest.setSourceEventId("");
                startTraceRequest.setDomainId("");
                startTraceRequest.setSource(target_source);
                startTraceRequest.setMethod(targetMethodName);

                // This filter returns true for every call, so sampling here is never narrowed by
                // URL or method.
                startTraceRequest.setSampleFilter(new PahoV3SampleFilter());

                TraceCollector.onStart(startTraceRequest);

                PahoSubscriberCollector.onDeliverMsgStart(target_source);
            }
        } catch (Exception deliverMessageException) {
            LogFactory.getLogger().log(Level.SEVERE, "", deliverMessageException);
        }
        return new Object[0];
    }

    @Override
    public void onError(Object target, Object[] args, Throwable throwable, String targetClassName, String targetMethodName) {
        try {
            if (PahoSubscriberCollector.INSTANCE.isEnable()) {
                // The returned span may be null, and then a null trace id is passed on to the
                // aggregator.
                SpanEvent tracer = TraceCollector.onError(throwable);
                // the delivery's row counts the error (onStart began it on this thread)
                PahoSubscriberCollector.MESSAGE_AGGREGATOR.onError(tracer == null ? null : tracer.getTraceId());

                PahoSubscriberCollector.onException(throwable);
            }
        } catch (Exception deliverMessageException) {
            LogFactory.getLogger().log(Level.SEVERE, "", deliverMessageException);
        }
    }

    @Override
    public void onFinally(Object target, Object[] args, Object result, String targetClassName, String targetMethodName) {
        try {
            if (PahoSubscriberCollector.INSTANCE.isEnable()) {
                SpanEvent tracer = TraceCollector.getSpanEvent();

                // When no span exists on this thread, neither the trace nor the collector row is
                // closed here.
                if (tracer != null) {
                    boolean error = tracer.getHasError();
                    // An errored span gets status 500 and any other gets 200, and the same flag is
                    // passed on as the error state.
                    int status = error ? 500 : 200;

                    TraceCollector.onFinally(status, error);
                    PahoSubscriberCollector.onDeliverMsgFinally(tracer.getTraceId());
                }
            }
        } catch (Exception deliverMessageException) {
            LogFactory.getLogger().log(Level.SEVERE, "", deliverMessageException);
        }
    }
}
