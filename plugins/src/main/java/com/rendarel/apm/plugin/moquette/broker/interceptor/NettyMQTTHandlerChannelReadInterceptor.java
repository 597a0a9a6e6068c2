/*
 * Intercepts the broker's inbound MQTT channel read. For each MqttMessage it counts received
 * PUBLISH traffic, opens a trace span, and hands the message to a per-type processor that decides
 * whether the span is reported. The processor's decision is kept in a thread-local between onStart
 * and onFinally, so both must run on the same thread for one read. onError marks the current span
 * and records the exception with the collector. The constructor records the Moquette jar version
 * once.
 */
package com.rendarel.apm.plugin.moquette.broker.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.moquette.broker.collector.MoquetteBrokerCollector;
import com.rendarel.apm.plugin.moquette.broker.collector.MoquetteBrokerSampleFilter;
import com.rendarel.apm.plugin.moquette.broker.processors.MqttConnectMessageProcessor;
import com.rendarel.apm.plugin.moquette.broker.processors.MqttDisconnectMessageProcessor;
import com.rendarel.apm.plugin.moquette.broker.processors.MqttMessageProcessor;
import com.rendarel.apm.plugin.moquette.broker.processors.MqttPingReqMessageProcessor;
import com.rendarel.apm.plugin.moquette.broker.processors.MqttPubAckMessageProcessor;
import com.rendarel.apm.plugin.moquette.broker.processors.MqttPubCompMessageProcessor;
import com.rendarel.apm.plugin.moquette.broker.processors.MqttPubRecMessageProcessor;
import com.rendarel.apm.plugin.moquette.broker.processors.MqttPubRelMessageProcessor;
import com.rendarel.apm.plugin.moquette.broker.processors.MqttPublishMessageProcessor;
import com.rendarel.apm.plugin.moquette.broker.processors.MqttSubscribeMessageProcessor;
import com.rendarel.apm.plugin.moquette.broker.processors.MqttUnsubscribeMessageProcessor;
import com.rendarel.apm.plugin.moquette.broker.processors.UnknownMqttMessageProcessor;

import io.moquette.broker.Server;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * MQTT protocol
 */
public class NettyMQTTHandlerChannelReadInterceptor implements Interceptor {

    private final Map<MqttMessageType, MqttMessageProcessor> messageProcessors = new HashMap<MqttMessageType, MqttMessageProcessor>();
    private final MqttMessageProcessor defaultProcessor = new UnknownMqttMessageProcessor();

    public NettyMQTTHandlerChannelReadInterceptor() {
        // Older Moquette releases use io.moquette.server.Server; if that class is absent, the
        // newer Server class is used to locate the jar for its version.
        Class<?> serverClass;
        try {
            serverClass = Class.forName("io.moquette.server.Server");
        } catch (ClassNotFoundException e) {
            serverClass = Server.class;
        }
        MoquetteBrokerCollector.setVersion(Util.getJarVersionFromProtectionDomain(serverClass.getProtectionDomain()));
        // Message types with no entry here, such as CONNACK or SUBACK, fall through to
        // defaultProcessor.
        messageProcessors.put(MqttMessageType.CONNECT, new MqttConnectMessageProcessor());
        messageProcessors.put(MqttMessageType.SUBSCRIBE, new MqttSubscribeMessageProcessor());
        messageProcessors.put(MqttMessageType.UNSUBSCRIBE, new MqttUnsubscribeMessageProcessor());
        messageProcessors.put(MqttMessageType.PUBLISH, new MqttPublishMessageProcessor());
        messageProcessors.put(MqttMessageType.PUBREC, new MqttPubRecMessageProcessor());
        messageProcessors.put(MqttMessageType.PUBCOMP, new MqttPubCompMessageProcessor());
        messageProcessors.put(MqttMessageType.PUBREL, new MqttPubRelMessageProcessor());
        messageProcessors.put(MqttMessageType.DISCONNECT, new MqttDisconnectMessageProcessor());
        messageProcessors.put(MqttMessageType.PUBACK, new MqttPubAckMessageProcessor());
        messageProcessors.put(MqttMessageType.PINGREQ, new MqttPingReqMessageProcessor());

    }

    /**
     * Holds the boolean returned by the processor in onStart for the matching onFinally call on
     * this thread.
     */
    private final ThreadLocal<Boolean> reportSpanLocal = new ThreadLocal<Boolean>();

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            // args[0] must be the ChannelHandlerContext and args[1] the message; calls with any
            // other second argument are ignored.
            if (MoquetteBrokerCollector.INSTANCE.isEnable()) {

                if (args[1] instanceof MqttMessage) {
                    ChannelHandlerContext ctx = (ChannelHandlerContext) args[0];
                    MqttMessage msg = (MqttMessage) args[1];
                    MqttMessageType messageType=null;
                    // messageType stays null when the header or its type is missing; the processor
                    // lookup below then finds nothing and the default processor is used.
                    if (msg.fixedHeader() != null && msg.fixedHeader().messageType() != null) {
                        messageType = msg.fixedHeader().messageType();
                    }
                    // 客户端发送PUBLISH类型消息时
                    if (msg instanceof MqttPublishMessage) {
                        MqttPublishMessage publishMsg = ((MqttPublishMessage) msg);
                        String topic = ((MqttPublishMessage) msg).variableHeader().topicName();
                        // Counts the payload buffer's capacity as the received byte count.
                        MoquetteBrokerCollector.onReceivePublishMsg(topic, publishMsg.payload().capacity());
                    }
                    // getTraceInfo returns empty strings for every key, so the request carries
                    // empty trace, span and related ids.
                    Map<String, String> traceInfo = getTraceInfo(msg);
                    // The channel's local address serves as both source and real source.
                    String source = ctx.channel().localAddress().toString();
                    StartTraceRequest startTraceRequest = new StartTraceRequest(className, methodName, traceInfo.get("lb_tra"), traceInfo.get("lb_spa"), traceInfo.get("lb_gtr"));
                    startTraceRequest.setKind(MoquetteBrokerCollector.INSTANCE.getCollectorName());
                    startTraceRequest.setSourceEventId(traceInfo.get("lb_sou"));
                    startTraceRequest.setDomainId(traceInfo.get("lb_dom"));
                    startTraceRequest.setSource(source);
                    startTraceRequest.setRealSource(source);
                    startTraceRequest.setMethod(methodName);
                    startTraceRequest.setPolicyId(traceInfo.get("lb_pol"));
                    // The filter limits sampled traces per harvest interval through the topic
                    // aggregator.
                    startTraceRequest.setSampleFilter(new MoquetteBrokerSampleFilter());
                    // The span returned here is handed to the processor together with the context
                    // and message.
                    SpanEvent spanEvent = TraceCollector.onStart(startTraceRequest);
                    // The user flag is kept in a TraceCollector thread-local for the rest of this
                    // call; here it is always the empty string.
                    TraceCollector.USER_FLAG_THREAD_LOCAL.set(traceInfo.get("lb_uf"));
                    MqttMessageProcessor processor = this.messageProcessors.get(messageType);

                    if (processor == null) {
                        processor = defaultProcessor;
                    }

                    // The returned flag decides in onFinally whether the span ends with a status
                    // code.
                    reportSpanLocal.set(processor.process(ctx,msg,spanEvent));

                }
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
        // Always returns an empty array, whether or not tracing ran.
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
        try {
            if (MoquetteBrokerCollector.INSTANCE.isEnable()) {
                // Reads the span opened in onStart on this thread, if any.
                SpanEvent spanEvent = TraceCollector.getSpanEvent();
                // Only marks the span when one exists, but the collector counts the exception
                // either way.
                if (spanEvent != null) {
                    TraceCollector.onError(e);
                }

                MoquetteBrokerCollector.onException(e);
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {
            if (MoquetteBrokerCollector.INSTANCE.isEnable()) {
                if (args[1] instanceof MqttMessage){
                    SpanEvent spanEvent = TraceCollector.getSpanEvent();
                    if (spanEvent != null) {
                        boolean hasError = spanEvent.getHasError();
                        // 500 when the span recorded an error, else 200.
                        int code = hasError?500:200;
                    /*
                    仅当处理器要求上报时，才以状态码结束span
                     */
                        Boolean reportSpan = reportSpanLocal.get();
                        // A null or false flag ends the span through onFinally(false) without a
                        // status code.
                        if(Boolean.TRUE.equals(reportSpan)) {
                            TraceCollector.onFinally(code, hasError);
                        }else{
                            TraceCollector.onFinally(false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }

    /**
     * Builds the seven lb_* keys the trace request reads, each set to an empty string regardless
     * of the message.
     */
    private static Map<String, String> getTraceInfo(MqttMessage message) {
        Map<String, String> res = new HashMap<String, String>();
        String traceId = "";
        String spanId = "";
        String sourceEventId = "";
        String domainId = "";
        String gtraceId = "";
        String userFlag = "";
        String policyId = "";
        res.put("lb_tra", traceId);
        res.put("lb_spa", spanId);
        res.put("lb_sou", sourceEventId);
        res.put("lb_dom", domainId);
        res.put("lb_gtr", gtraceId);
        res.put("lb_uf", userFlag);
        res.put("lb_pol", policyId);
        return res;
    }
}
