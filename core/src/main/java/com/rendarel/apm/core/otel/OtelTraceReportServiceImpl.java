/*
 * Puts an OpenTelemetry tracer behind the agent's span service. buildTracer replaces a no-op
 * tracer with one whose spans are batched and exported over OTLP HTTP. The creatSpan variants
 * start spans as roots, as children of a given span, of remote ids, or of W3C trace headers. The
 * exporter gets a component loader that offers only HttpCoreSenderProvider, so each export runs
 * through HttpCoreSender, which opens a fresh socket, posts one buffered body with httpcore and
 * closes the socket. Until a build succeeds, spans come from the no-op tracer and are not
 * exported.
 */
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
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.DefaultBHttpClientConnection;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.util.EntityUtils;

/**
 * Exports the spans that TraceCollector hands over with the OpenTelemetry SDK, over OTLP
 * HTTP/protobuf. The SDK sits on the boot class path with the core, where java.net.http (the
 * platform loader's) cannot be reached, so the exporter posts with httpcore.
 */
public class OtelTraceReportServiceImpl implements OtelTraceReportService {

    /**
     * Reads propagation headers from a plain map for W3CTraceContextPropagator.extract; a null map
     * yields no values.
     */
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

    /**
     * Receives the traceparent and tracestate headers that inject writes; put replaces any earlier
     * value for the same key, and a null map is skipped.
     */
    private static final TextMapSetter<Map<String, String>> SETTER = new TextMapSetter<Map<String, String>>() {
        @Override
        public void set(Map<String, String> carrier, String key, String value) {
            if (carrier != null) {
                carrier.put(key, value);
            }
        }
    };

    /**
     * Starts as a no-op tracer, so spans made before buildTracer record nothing; volatile so that
     * span-creating threads see the tracer that buildTracer assigns.
     */
    private volatile Tracer tracer = TracerProvider.noop().get("apm");

    /**
     * Builds the tracer; on a bad setting (an endpoint that is no URL) it logs and spans stay no-op.
     */
    @Override
    public void buildTracer(OtelProtocolConfig config) {
        try {
            // Assigned only after build returns, so when build throws, the tracer in use stays as
            // it was.
            tracer = build(config);
            LogFactory.getLogger().log(Level.INFO, "OpenTelemetry spans go to " + config.getEndpoint());
        } catch (RuntimeException e) {
            LogFactory.getLogger().log(Level.SEVERE, "OpenTelemetry export not started", e);
        }
    }

    private static Tracer build(OtelProtocolConfig config) {
        // The meter provider is no-op, so the exporter records no metrics of its own.
        OtlpHttpSpanExporterBuilder exporter = OtlpHttpSpanExporter.builder()
                .setMeterProvider(MeterProvider.noop())
                .setComponentLoader(new ComponentLoader() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> Iterable<T> load(Class<T> type) {
                        // Only HttpSenderProvider is answered; any other type gets an empty list,
                        // so this sender is the only one the exporter can find.
                        return type == HttpSenderProvider.class
                                ? Collections.singletonList((T) new HttpCoreSenderProvider())
                                : Collections.<T>emptyList();
                    }
                });
        // A blank or missing endpoint leaves the exporter's default endpoint in place.
        if (config.getEndpoint() != null && !config.getEndpoint().trim().isEmpty()) {
            exporter.setEndpoint(config.getEndpoint().trim());
        }
        if (config.getHeaders() != null) {
            for (Map.Entry<String, String> header : config.getHeaders().entrySet()) {
                exporter.addHeader(header.getKey(), header.getValue());
            }
        }
        // Resource.merge lets the attributes of its argument win, so the configured service.name
        // replaces the default one.
        Resource resource = Resource.getDefault();
        if (config.getServiceName() != null && !config.getServiceName().trim().isEmpty()) {
            resource = resource.merge(Resource.create(
                    Attributes.of(AttributeKey.stringKey("service.name"), config.getServiceName().trim())));
        }
        // The batch processor queues ended spans and hands them to the exporter on its own worker
        // thread.
        final SdkTracerProvider provider = SdkTracerProvider.builder().setResource(resource)
                .addSpanProcessor(BatchSpanProcessor.builder(exporter.build()).build()).build();
        // At JVM exit the hook flushes queued spans, waiting at most 5 seconds; each successful
        // build registers its own hook.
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
        // No parent is set here, so the parent is taken from the current context, unlike the typed
        // variants.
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
        // A null error counts as false; only TRUE marks the span as failed.
        if (Boolean.TRUE.equals(error)) {
            span.setStatus(StatusCode.ERROR);
        }
        // Ending the span is what passes it to the batch processor for export.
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
            // The parent is placed on the root context, so whatever span is current on this thread
            // is ignored.
            builder.setParent(Context.root().with(parentSpan));
        }
        return builder.startSpan();
    }

    @Override
    public Span creatSpan(String operation, String type, String traceId, String spanId) {
        // The ids must be a 32-hex-digit trace id and a 16-hex-digit span id; if either is
        // malformed, isValid is false and the span starts a new trace.
        SpanContext parent = SpanContext.createFromRemoteParent(traceId, spanId, TraceFlags.getSampled(),
                TraceState.getDefault());
        return parent.isValid() ? creatSpan(operation, type, Span.wrap(parent)) : creatSpan(operation, type);
    }

    @Override
    public Span creatSpan(String operation, String type, Map<String, String> headers) {
        // extract returns the root context unchanged when traceparent is missing or malformed, so
        // the span then becomes a root.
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
        // Integral types widen to long and Float to double, so Integer 7 becomes 7L and 1.5f
        // becomes 1.5; any other value, including other Number types such as AtomicLong 3, is
        // stored as the string "3".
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
            // Writes a traceparent header built from the span's ids, plus tracestate when it is
            // not empty.
            W3CTraceContextPropagator.getInstance().inject(Context.root().with(span), headers, SETTER);
        }
    }

    @Override
    public String getSpanId(Span span) {
        // Returns the hex span id from the span's context.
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
        // Examples: "CLIENT_http" is cut at index 6 to "CLIENT" and gives SpanKind.CLIENT;
        // "client" works after upper-casing; "db" throws IllegalArgumentException and falls back
        // to INTERNAL, as a null type does.
        SpanKind kind = SpanKind.INTERNAL;
        if (type != null) {
            int cut = type.indexOf('_');
            try {
                kind = SpanKind.valueOf((cut < 0 ? type : type.substring(0, cut)).trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                kind = SpanKind.INTERNAL;
            }
        }
        // A null operation name becomes "unknown".
        return tracer.spanBuilder(operation == null ? "unknown" : operation).setSpanKind(kind);
    }

    private static final class HttpCoreSenderProvider implements HttpSenderProvider {
        @Override
        public HttpSender createSender(HttpSenderConfig config) {
            // A sender keeps the exporter's configuration: endpoint, timeouts, headers, compressor
            // and TLS context.
            return new HttpCoreSender(config);
        }
    }

    /**
     * Posts each export on the exporting thread (the batch processor's worker), with httpcore over a
     * socket of its own: the agent instruments HttpURLConnection, and its own export is no call of the
     * application's.
     */
    private static final class HttpCoreSender implements HttpSender {

        private static final int BUFFER_SIZE = 8192;

        private final HttpSenderConfig config;

        HttpCoreSender(HttpSenderConfig config) {
            this.config = config;
        }

        @Override
        public void send(MessageWriter writer, Consumer<HttpResponse> onResponse, Consumer<Throwable> onError) {
            URI endpoint = config.getEndpoint();
            boolean https = "https".equalsIgnoreCase(endpoint.getScheme());
            int port = endpoint.getPort() >= 0 ? endpoint.getPort() : https ? 443 : 80;
            Socket socket = new Socket();
            DefaultBHttpClientConnection connection = new DefaultBHttpClientConnection(BUFFER_SIZE);
            try {
                // The connect timeout bounds the TCP connect, and the export timeout becomes the
                // socket read timeout for the response; both are cast from long milliseconds to
                // int.
                socket.connect(new InetSocketAddress(endpoint.getHost(), port), (int) config.getConnectTimeout().toMillis());
                socket.setSoTimeout((int) config.getTimeout().toMillis());
                Socket channel = socket;
                if (https) {
                    SSLSocketFactory factory = config.getSslContext() != null ? config.getSslContext().getSocketFactory()
                            : (SSLSocketFactory) SSLSocketFactory.getDefault();
                    // TLS is layered over the already connected socket; autoClose true makes
                    // closing the TLS socket close the plain one too.
                    SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, endpoint.getHost(), port, true);
                    SSLParameters parameters = sslSocket.getSSLParameters();
                    // Makes the handshake check that the server certificate matches the endpoint
                    // host.
                    parameters.setEndpointIdentificationAlgorithm("HTTPS");
                    sslSocket.setSSLParameters(parameters);
                    channel = sslSocket;
                }
                connection.bind(channel);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The whole body is buffered so that Content-Length is known before sending; with
                // a compressor, the buffer receives the compressed bytes.
                OutputStream body = config.getCompressor() == null ? bytes : config.getCompressor().compress(bytes);
                writer.writeMessage(body);
                // Closing flushes the compressor's remaining output, so bytes.size() is final only
                // after this line.
                body.close();
                BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest("POST",
                        endpoint.getRawPath() + (endpoint.getRawQuery() == null ? "" : "?" + endpoint.getRawQuery()));
                request.setHeader("Host", endpoint.getHost() + ":" + port);
                request.setHeader("Content-Type", config.getContentType());
                request.setHeader("Content-Length", String.valueOf(bytes.size()));
                // One request per socket: the server closes the connection after answering, and no
                // connection is reused.
                request.setHeader("Connection", "close");
                if (config.getCompressor() != null) {
                    request.setHeader("Content-Encoding", config.getCompressor().getEncoding());
                }
                // Evaluated on each send, so the headers added to the exporter, and any that
                // change over time, go with every export; each value of a multi-valued header
                // becomes its own header line.
                Map<String, List<String>> headers = config.getHeadersSupplier().get();
                if (headers != null) {
                    for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                        for (String value : header.getValue()) {
                            request.addHeader(header.getKey(), value);
                        }
                    }
                }
                request.setEntity(new ByteArrayEntity(bytes.toByteArray()));
                connection.sendRequestHeader(request);
                connection.sendRequestEntity(request);
                connection.flush();
                // The response is read only after the whole request has been flushed; the read
                // timeout bounds the wait.
                org.apache.http.HttpResponse response = connection.receiveResponseHeader();
                connection.receiveResponseEntity(response);
                final int status = response.getStatusLine().getStatusCode();
                final String message = response.getStatusLine().getReasonPhrase();
                // The body is copied out before the finally block closes the socket, so onResponse
                // never reads from a closed stream.
                final byte[] responseBody = response.getEntity() == null ? new byte[0]
                        : EntityUtils.toByteArray(response.getEntity());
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
                        return responseBody;
                    }
                });
            } catch (Throwable t) {
                // Any failure, from connect through reading the response, is reported to the
                // exporter as a failed export.
                onError.accept(t);
            } finally {
                try {
                    connection.close();
                    socket.close();
                } catch (IOException e) {
                    // the export has its answer or its error already
                }
            }
        }

        @Override
        public CompletableResultCode shutdown() {
            // There is nothing to release, since each send opens and closes its own socket.
            return CompletableResultCode.ofSuccess();
        }
    }
}
