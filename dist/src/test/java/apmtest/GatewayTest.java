package apmtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.rendarel.apm.bootstrap.plugin.url.collector.config.UrlStatsConfig;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.context.PropertyPlaceholderAutoConfiguration;
import org.springframework.boot.autoconfigure.http.codec.CodecsAutoConfiguration;
import org.springframework.boot.autoconfigure.web.reactive.HttpHandlerAutoConfiguration;
import org.springframework.boot.autoconfigure.web.reactive.ReactiveWebServerFactoryAutoConfiguration;
import org.springframework.boot.autoconfigure.web.reactive.WebFluxAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.boot.web.embedded.netty.NettyReactiveWebServerFactory;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.cloud.gateway.config.GatewayAutoConfiguration;
import org.springframework.cloud.gateway.route.RouteLocator;
import org.springframework.cloud.gateway.route.builder.RouteLocatorBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * Spring Cloud Gateway 3.1 (Spring Boot 2.7, with only the reactive web and gateway configurations) on
 * Reactor Netty routes to a loopback backend that answers after 300 ms: a route with StripPrefix, whose
 * backend answers 500, and one without a rewriting filter. Each routed request is one trace, with the
 * backend call in it, and is counted once in the Url rows with the status that the client gets.
 */
public class GatewayTest {

    @Configuration
    @ImportAutoConfiguration({PropertyPlaceholderAutoConfiguration.class, ReactiveWebServerFactoryAutoConfiguration.class,
            HttpHandlerAutoConfiguration.class, WebFluxAutoConfiguration.class, CodecsAutoConfiguration.class,
            GatewayAutoConfiguration.class})
    static class Gateway {

        /** Reactor Netty's server, rather than the servlet containers that the tests' class path has too */
        @Bean
        NettyReactiveWebServerFactory server() {
            return new NettyReactiveWebServerFactory();
        }

        @Bean
        RouteLocator routes(RouteLocatorBuilder routes, Environment environment) {
            // The "backend" property is set by the test's SpringApplicationBuilder to the loopback
            // backend's address.
            String backend = environment.getProperty("backend");
            // stripPrefix(1) drops the first path segment, so "/strip/fail" reaches the backend as
            // "/fail", while "/plain/ok" reaches it unchanged.
            return routes.routes()
                    .route(r -> r.path("/strip/**").filters(f -> f.stripPrefix(1)).uri(backend))
                    .route(r -> r.path("/plain/**").uri(backend))
                    .build();
        }
    }

    @Test
    public void routedRequestsAreOneTraceCountedOnce() throws Exception {
        // the trace id that each backend path got
        Map<String, String> backendTraceIds = new ConcurrentHashMap<String, String>();
        // Port 0 takes a free ephemeral port; backlog 0 takes the system default.
        HttpServer backend = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        backend.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // ConcurrentHashMap takes no null values, so a missing trace id header is stored as
            // the text "null" and shows up as a mismatch in check.
            backendTraceIds.put(path, String.valueOf(exchange.getRequestHeaders().getFirst(Headers.TRACE_ID.getValue())));
            try {
                // These 300 ms are the lower bound that check asserts on the root span's timeUsed.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Length -1 sends no body; every path with "fail" in it answers 500, and other paths
            // answer 200.
            exchange.sendResponseHeaders(path.contains("fail") ? 500 : 200, -1);
            exchange.close();
        });
        backend.start();
        // Spring Boot leaves the tests' logging as it is
        System.setProperty(LoggingSystem.SYSTEM_PROPERTY, LoggingSystem.NONE);
        // The context stays null if run fails, so the finally block closes only a gateway that
        // started.
        ConfigurableApplicationContext gateway = null;
        try (ClientJobs jobs = new ClientJobs()) {
            gateway = new SpringApplicationBuilder(Gateway.class).web(WebApplicationType.REACTIVE)
                    .properties("server.port=0", "server.address=127.0.0.1",
                            "backend=http://127.0.0.1:" + backend.getAddress().getPort())
                    .run();
            // server.port=0 lets the gateway take a free port, which is read back from the running
            // web server.
            String base = "http://127.0.0.1:" + ((WebServerApplicationContext) gateway).getWebServer().getPort();
            // The backend gets "/fail" here because of StripPrefix, but the Url row is expected
            // under the route pattern.
            check(jobs, base + "/strip/fail", "/strip/**", "/fail", 500, backendTraceIds);
            check(jobs, base + "/plain/ok", "/plain/**", "/plain/ok", 200, backendTraceIds);
        } finally {
            if (gateway != null) {
                gateway.close();
            }
            // A delay of 0 stops the backend without waiting for exchanges in progress.
            backend.stop(0);
            // the other web tests' urls are not routes
            UrlStatsConfig.setSpringUrlList(UrlStatsConfig.newUrlList());
        }
    }

    /**
     * One request through the gateway: its one trace id, which the backend got too, its root span with the
     * client's status and at least the backend's 300 ms, and its Url row.
     */
    private static void check(ClientJobs jobs, String url, String pattern, String backendPath, int status,
            Map<String, String> backendTraceIds) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(status, connection.getResponseCode());
        // Only one trace id header may reach the client: a second one would mean a second trace.
        List<String> traceIds = connection.getHeaderFields().get(Headers.TRACE_ID.getValue());
        connection.disconnect();
        assertEquals(String.valueOf(traceIds), 1, traceIds.size());
        String traceId = traceIds.get(0);
        // The backend received the same trace id, so the backend call belongs to the client's
        // trace.
        assertEquals(traceId, backendTraceIds.get(backendPath));
        JsonObject root = jobs.event(traceId, "ReactorNetty", "onStateChange");
        assertEquals(root.toString(), status, root.get("code").getAsInt());
        // The root span covers the whole exchange, so it lasts at least the backend's 300 ms
        // sleep.
        assertTrue(root.toString(), root.get("timeUsed").getAsLong() >= 300);
        // Rows are keyed by the route pattern, not the request path, and invokeCount 1 means that
        // the routed request is counted once.
        JsonObject row = jobs.row("Url", "url", "url", pattern);
        assertEquals(row.toString(), 1, row.get("invokeCount").getAsInt());
        // Only statuses of 500 and above count as errors.
        assertEquals(row.toString(), status >= 500 ? 1 : 0, row.get("errorCount").getAsInt());
        JsonObject transaction = jobs.row("Transaction", "transaction", "txName", "GET " + pattern);
        assertEquals(transaction.toString(), 1, transaction.get("invokeCount").getAsInt());
    }
}
