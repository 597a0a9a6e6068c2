/*
 * Wraps WsFrameServer's text and binary send methods. onStart measures the pending message,
 * updates the per-URL counters and opens a trace; onError records the failure; onFinally closes
 * both with the elapsed time and a status code. onError and onFinally communicate through a
 * per-thread flag, so all three callbacks for one call are expected to run on the same thread.
 */
package com.rendarel.apm.plugin.websocket.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.websocket.collector.CollectorNames;
import com.rendarel.apm.plugin.websocket.collector.WebsocketCollector;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

import org.apache.tomcat.websocket.WsSession;
import org.apache.tomcat.websocket.server.WsFrameServer;

public class SendMessageInterceptor implements Interceptor {

    /**
     * Set by onError and cleared by onFinally; when it is unset, onFinally treats the call as
     * successful.
     */
    private static ThreadLocal<Boolean> hasError = new ThreadLocal<>();

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        // Only instrumented objects expose the fields needed here; other objects, and the frames
        // of client sessions, are ignored, as in onFinally.
        if (WebsocketCollector.INSTANCE.isEnable() && object instanceof AttributeAccess && object instanceof WsFrameServer) {
            // Stays 0 if the method name matches neither send method.
            long traffic = 0;

            AttributeAccess attributeAccess = (AttributeAccess) object;
            Object[] fileds = attributeAccess.getLopsFileds();
            // Field 0 is wsSession and field 1 is messageBufferText, in the order given by
            // WsFrameServerListener.getFields.
            WsSession session = (WsSession) fileds[0];
            if (session != null) {
                CharBuffer charBuffer = (CharBuffer)fileds[1];

                if ("sendMessageText".equals(methodName)) {
                    // Text traffic counts the remaining characters, not encoded bytes: a buffer
                    // with position 0 and limit 5 gives 5.
                    traffic = charBuffer.remaining();
                } else if ("sendMessageBinary".equals(methodName)) {
                    ByteBuffer bb = (ByteBuffer) args[0];
                    // Binary traffic is the number of bytes remaining in the outgoing ByteBuffer
                    // argument.
                    traffic = bb.remaining();
                }
                // The raw request URI becomes the trace's real source. The path template from
                // getRestUrl keys the counters and serves as the trace source, so all requests to
                // one endpoint share their statistics.
                String url = session.getRequestURI().toString();
                String restUrl = Utils.getRestUrl(session);
                WebsocketCollector.onStart(restUrl, traffic);

                StartTraceRequest startTraceRequest = new StartTraceRequest(className, methodName, null, null, null);
                startTraceRequest.setRealSource(url);
                startTraceRequest.setSource(restUrl);
                startTraceRequest.setKind(CollectorNames.COLLECTOR_WS);
                // The sampling decision uses per-endpoint settings; see WSSampleFilter.
                startTraceRequest.setSampleFilter(new WSSampleFilter());

                TraceCollector.onStart(startTraceRequest);

                // Records the measured size as a tag once the trace has been started.
                TraceCollector.addTag("traffic", String.valueOf(traffic));
            }
        }

        return null;
    }

    @Override
    public void onError(Object object, Object[] args, Throwable t, String className, String methodName) {
        if (WebsocketCollector.INSTANCE.isEnable() && object instanceof AttributeAccess) {
            AttributeAccess attributeAccess = (AttributeAccess) object;
            Object[] fileds = attributeAccess.getLopsFileds();
            WsSession session = (WsSession) fileds[0];

            // The exception is recorded even without a session; the per-URL error count and the
            // trace error both need the session.
            WebsocketCollector.exception(t);
            if (session != null) {
                WebsocketCollector.onError(Utils.getRestUrl(session));

                TraceCollector.onError(t);
                // Read by onFinally on this thread to report status 500.
                hasError.set(true);
            }
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object returnObj, String className, String methodName) {
        if (WebsocketCollector.INSTANCE.isEnable() && object instanceof AttributeAccess && object instanceof WsFrameServer) {
            AttributeAccess attributeAccess = (AttributeAccess) object;
            Object[] fileds = attributeAccess.getLopsFileds();
            WsSession session = (WsSession) fileds[0];
            if (session != null) {
                WebsocketCollector.onFinally(Utils.getRestUrl(session));

                // 200 unless onError flagged this thread, in which case 500.
                int code = 200;
                Boolean isError = hasError.get();
                if (isError != null && isError) {
                    code = 500;
                }
                TraceCollector.onFinally(code);
                // Cleared here so that a later send on the same thread does not inherit this
                // error.
                hasError.set(null);

            }
        }
    }
}
