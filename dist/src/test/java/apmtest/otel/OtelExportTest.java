/*
 * Serves /v1/traces on loopback with the JDK HTTP server and queues the body of each POST that has
 * no Apm- headers. It then starts a root trace and a nested call through TraceCollector and closes
 * both. The test waits up to 30 seconds for one exported body and checks it for the service name
 * and the root's source.
 */
package apmtest.otel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs with dist/src/test/config-otel (apm.otel.enable=true): a trace started through TraceCollector,
 * as woven code starts one, is exported over OTLP/HTTP to a loopback endpoint.
 */
public class OtelExportTest {

    @Test
    public void spansReachTheOtlpEndpoint() throws Exception {
        final BlockingQueue<byte[]> bodies = new LinkedBlockingQueue<byte[]>();
        // The port comes from the system property apm.otel.port, 18091 when unset, and has to
        // match the endpoint the agent exports to; backlog 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("apm.otel.port", 18091)), 0);
        server.createContext("/v1/traces", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    body.write(buffer, 0, n);
                }
            }
            // Length -1 sends no response body; the reply goes out before the filter, so every
            // request gets 200.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            // the agent's own export: not traced as a call of the application's
            if ("POST".equals(exchange.getRequestMethod()) && !exchange.getRequestHeaders().toString().contains("Apm-")) {
                bodies.add(body.toByteArray());
            }
        });
        server.start();
        try {
            StartTraceRequest request = new StartTraceRequest("apmtest.otel.Shop", "order", null, null, null);
            request.setSource("/otel-order");
            assertNotNull(TraceCollector.onStart(request));
            assertNotNull(TraceCollector.onStart("apmtest.otel.Shop", "pay", "test"));
            TraceCollector.onFinally();
            TraceCollector.onFinally();

            byte[] body = bodies.poll(30, TimeUnit.SECONDS);
            assertNotNull("no OTLP export reached /v1/traces", body);
            assertTrue(body.length > 0);
            // ISO-8859-1 maps each byte to one char, so the text search works on any encoding of
            // the body without decode errors.
            String text = new String(body, StandardCharsets.ISO_8859_1);
            assertTrue("service name missing", text.contains("apm-test"));
            assertTrue("root span missing", text.contains("/otel-order"));
        } finally {
            server.stop(0);
        }
    }
}
