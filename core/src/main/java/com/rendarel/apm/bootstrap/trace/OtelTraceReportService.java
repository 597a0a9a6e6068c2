package com.rendarel.apm.bootstrap.trace;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.Tracer;

import java.util.Map;

/**
 * Interface only; behaviour comes from its implementations, which are expected to be configured
 * through buildTracer before spans are created.
 */
public interface OtelTraceReportService {

    Tracer getTracer();

    Span creatSpan(String operationName);

    void sendSpan(Span span);

    void sendSpan(Span span, Boolean error);

    /**
     * 产生一个指定转发类型的span，type类型为固定的类型+”_“拼接方式，type是自定义转发类型
     * 调用此方法需要注意，一定要结束span，否则无数据
     *
     * @param type      转换类型
     * @param operation 操作名字
     * @return Span
     */
    Span creatSpan(String operation, String type);

    Span creatSpan(String operation, String type, Span parentSpan);

    /**
     * Builds a span attached to an existing trace from its traceId and spanId strings, as with the
     * other overloads the caller must end it.
     */
    Span creatSpan(String operation, String type, String traceId, String spanId);

    /**
     * 产生一个rpc协议的span，拓扑
     *
     * @param operation 操作名字
     * @param type      转换类型
     * @param headers   头节点所有信息
     * @return Span
     */
    Span creatSpan(String operation, String type, Map<String, String> headers);


    Span creatSpan(String operation, String type, String spanId);

    void setAttribute(Span span, String key, Object value);

    /**
     * Writes the span's context into headers so a downstream call can continue the same trace.
     */
    void injectParentSpan(Map<String, String> headers, Span span);

    void buildTracer(OtelProtocolConfig otelProtocolConfig);

    /**
     * 获取spanId
     *
     * @param span span对象
     * @return 返回spanId
     */
    String getSpanId(Span span);

    /**
     * 获取traceId
     *
     * @param span span对象
     * @return 返回traceId
     */
    String getTraceId(Span span);
}
