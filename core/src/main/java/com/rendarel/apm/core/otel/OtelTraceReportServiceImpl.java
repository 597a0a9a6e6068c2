package com.rendarel.apm.core.otel;

import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.OtelProtocolConfig;
import com.rendarel.apm.bootstrap.trace.OtelTraceReportService;

import io.opentelemetry.api.common.AttributeKey;
import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.metrics.MeterProvider;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.SpanKind;
import io.opentelemetry.api.trace.StatusCode;
import io.opentelemetry.api.trace.TraceFlags;
import io.opentelemetry.api.trace.TraceState;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.api.trace.TracerProvider;
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator;
import io.opentelemetry.common.ComponentLoader;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.propagation.TextMapGetter;
import io.opentelemetry.context.propagation.TextMapSetter;
import io.opentelemetry.exporter.otlp.http.trace.OtlpHttpSpanExporter;
import io.opentelemetry.exporter.otlp.http.trace.OtlpHttpSpanExporterBuilder;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.common.export.HttpResponse;
import io.opentelemetry.sdk.common.export.HttpSender;
import io.opentelemetry.sdk.common.export.HttpSenderConfig;
import io.opentelemetry.sdk.common.export.HttpSenderProvider;
import io.opentelemetry.sdk.common.export.MessageWriter;
import io.opentelemetry.sdk.resources.Resource;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

/**
 * Exports the spans that TraceCollector hands over with the OpenTelemetry SDK, over OTLP
 * HTTP/protobuf. The SDK sits on the boot class path with the core, where java.net.http (the
 * platform loader's) cannot be reached, so the exporter posts with HttpURLConnection.
 */
public class OtelTraceReportServiceImpl implements OtelTraceReportService {

    private static final TextMapGetter<Map<String, String>> GETTER = new TextMapGetter<Map<String, String>>() {
        @Override
        public Iterable<String> keys(Map<String, String> carrier) {
            return carrier.keySet();
        }

        @Override
        public String get(Map<String, String> carrier, String key) {
            return carrier == null ? null : carrier.get(key);
        }
    };

    private static final TextMapSetter<Map<String, String>> SETTER = new TextMapSetter<Map<String, String>>() {
        @Override
        public void set(Map<String, String> carrier, String key, String value) {
            if (carrier != null) {
                carrier.put(key, value);
            }
        }
    };

    private volatile Tracer tracer = TracerProvider.noop().get("apm");

    /**
     * Builds the tracer; on a bad setting (an endpoint that is no URL) it logs and spans stay no-op.
     */
    @Override
    public void buildTracer(OtelProtocolConfig config) {
        try {
            tracer = build(config);
            LogFactory.getLogger().log(Level.INFO, "OpenTelemetry spans go to " + config.getEndpoint());
        } catch (RuntimeException e) {
            LogFactory.getLogger().log(Level.SEVERE, "OpenTelemetry export not started", e);
        }
    }

    private static Tracer build(OtelProtocolConfig config) {
        OtlpHttpSpanExporterBuilder exporter = OtlpHttpSpanExporter.builder()
                .setMeterProvider(MeterProvider.noop())
                .setComponentLoader(new ComponentLoader() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> Iterable<T> load(Class<T> type) {
                        return type == HttpSenderProvider.class
                                ? Collections.singletonList((T) new UrlConnectionSenderProvider())
                                : Collections.<T>emptyList();
                    }
                });
        if (config.getEndpoint() != null && !config.getEndpoint().trim().isEmpty()) {
            exporter.setEndpoint(config.getEndpoint().trim());
        }
        if (config.getHeaders() != null) {
            for (Map.Entry<String, String> header : config.getHeaders().entrySet()) {
                exporter.addHeader(header.getKey(), header.getValue());
            }
        }
        Resource resource = Resource.getDefault();
        if (config.getServiceName() != null && !config.getServiceName().trim().isEmpty()) {
            resource = resource.merge(Resource.create(
                    Attributes.of(AttributeKey.stringKey("service.name"), config.getServiceName().trim())));
        }
        final SdkTracerProvider provider = SdkTracerProvider.builder().setResource(resource)
                .addSpanProcessor(BatchSpanProcessor.builder(exporter.build()).build()).build();
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                provider.shutdown().join(5, TimeUnit.SECONDS);
            }
        }, "apm-otel-shutdown"));
        return provider.get("apm");
    }

    @Override
    public Tracer getTracer() {
        return tracer;
    }

    @Override
    public Span creatSpan(String operationName) {
        return tracer.spanBuilder(operationName).startSpan();
    }

    @Override
    public void sendSpan(Span span) {
        sendSpan(span, false);
    }

    @Override
    public void sendSpan(Span span, Boolean error) {
        if (span == null) {
            return;
        }
        if (Boolean.TRUE.equals(error)) {
            span.setStatus(StatusCode.ERROR);
        }
        span.end();
    }

    @Override
    public Span creatSpan(String operation, String type) {
        return builder(operation, type).setNoParent().startSpan();
    }

    @Override
    public Span creatSpan(String operation, String type, Span parentSpan) {
        SpanBuilder builder = builder(operation, type);
        if (parentSpan == null) {
            builder.setNoParent();
        } else {
            builder.setParent(Context.root().with(parentSpan));
        }
        return builder.startSpan();
    }

    @Override
    public Span creatSpan(String operation, String type, String traceId, String spanId) {
        SpanContext parent = SpanContext.createFromRemoteParent(traceId, spanId, TraceFlags.getSampled(),
                TraceState.getDefault());
        return parent.isValid() ? creatSpan(operation, type, Span.wrap(parent)) : creatSpan(operation, type);
    }

    @Override
    public Span creatSpan(String operation, String type, Map<String, String> headers) {
        Context context = headers == null ? Context.root()
                : W3CTraceContextPropagator.getInstance().extract(Context.root(), headers, GETTER);
        return builder(operation, type).setParent(context).startSpan();
    }

    /**
     * A span id alone names no trace: the span starts a new trace and keeps the id as an attribute.
     */
    @Override
    public Span creatSpan(String operation, String type, String spanId) {
        Span span = creatSpan(operation, type);
        if (spanId != null) {
            span.setAttribute("parent.span.id", spanId);
        }
        return span;
    }

    @Override
    public void setAttribute(Span span, String key, Object value) {
        if (span == null || key == null || value == null) {
            return;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            span.setAttribute(key, ((Number) value).longValue());
        } else if (value instanceof Double || value instanceof Float) {
            span.setAttribute(key, ((Number) value).doubleValue());
        } else if (value instanceof Boolean) {
            span.setAttribute(key, (Boolean) value);
        } else {
            span.setAttribute(key, String.valueOf(value));
        }
    }

    @Override
    public void injectParentSpan(Map<String, String> headers, Span span) {
        if (headers != null && span != null) {
            W3CTraceContextPropagator.getInstance().inject(Context.root().with(span), headers, SETTER);
        }
    }

    @Override
    public String getSpanId(Span span) {
        return span == null ? null : span.getSpanContext().getSpanId();
    }

    @Override
    public String getTraceId(Span span) {
        return span == null ? null : span.getSpanContext().getTraceId();
    }

    /**
     * type is an OtelSpanKind name, possibly followed by "_" and a name of the caller's own.
     */
    private SpanBuilder builder(String operation, String type) {
        SpanKind kind = SpanKind.INTERNAL;
        if (type != null) {
            int cut = type.indexOf('_');
            try {
                kind = SpanKind.valueOf((cut < 0 ? type : type.substring(0, cut)).trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                kind = SpanKind.INTERNAL;
            }
        }
        return tracer.spanBuilder(operation == null ? "unknown" : operation).setSpanKind(kind);
    }

    private static final class UrlConnectionSenderProvider implements HttpSenderProvider {
        @Override
        public HttpSender createSender(HttpSenderConfig config) {
            return new UrlConnectionSender(config);
        }
    }

    /**
     * Posts each export on the exporting thread (the batch processor's worker).
     */
    private static final class UrlConnectionSender implements HttpSender {

        private final HttpSenderConfig config;

        UrlConnectionSender(HttpSenderConfig config) {
            this.config = config;
        }

        @Override
        public void send(MessageWriter writer, Consumer<HttpResponse> onResponse, Consumer<Throwable> onError) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) config.getEndpoint().toURL().openConnection();
                if (connection instanceof HttpsURLConnection && config.getSslContext() != null) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(config.getSslContext().getSocketFactory());
                }
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout((int) config.getConnectTimeout().toMillis());
                connection.setReadTimeout((int) config.getTimeout().toMillis());
                connection.setRequestProperty("Content-Type", config.getContentType());
                Map<String, List<String>> headers = config.getHeadersSupplier().get();
                if (headers != null) {
                    for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                        for (String value : header.getValue()) {
                            connection.addRequestProperty(header.getKey(), value);
                        }
                    }
                }
                if (config.getCompressor() != null) {
                    connection.setRequestProperty("Content-Encoding", config.getCompressor().getEncoding());
                    connection.setChunkedStreamingMode(0);
                } else if (writer.getContentLength() >= 0) {
                    connection.setFixedLengthStreamingMode(writer.getContentLength());
                }
                OutputStream out = connection.getOutputStream();
                try {
                    OutputStream body = config.getCompressor() == null ? out : config.getCompressor().compress(out);
                    writer.writeMessage(body);
                    body.close();
                } finally {
                    out.close();
                }
                final int status = connection.getResponseCode();
                final String message = connection.getResponseMessage();
                final byte[] body = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
                onResponse.accept(new HttpResponse() {
                    @Override
                    public int getStatusCode() {
                        return status;
                    }

                    @Override
                    public String getStatusMessage() {
                        return message == null ? "" : message;
                    }

                    @Override
                    public byte[] getResponseBody() {
                        return body;
                    }
                });
            } catch (Throwable t) {
                onError.accept(t);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        public CompletableResultCode shutdown() {
            return CompletableResultCode.ofSuccess();
        }

        private static byte[] read(InputStream in) throws IOException {
            if (in == null) {
                return new byte[0];
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toByteArray();
            } finally {
                in.close();
            }
        }
    }
}
