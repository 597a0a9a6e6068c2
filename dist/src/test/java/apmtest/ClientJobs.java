package apmtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the HTTP client tests share: a loopback HTTP peer that answers every path with an
 * Elasticsearch-like JSON body (status 404 for paths with "missing") and keeps the trace id header
 * that each path got, a closed loopback port, a call made inside a trace of its own, and the rows
 * and events that reach the stand-in access server.
 */
final class ClientJobs implements AutoCloseable {

    /**
     * Created before the constructor body runs, which waits on it for the first metrics.
     */
    final StandInServer server = new StandInServer("{}");

    /**
     * Concurrent because the peer's handler thread writes while the test thread reads.
     */
    final Map<String, String> traceIds = new ConcurrentHashMap<String, String>();

    private final HttpServer peer;

    /**
     * Only read() adds to these lists, on the calling thread.
     */
    private final List<JsonObject> events = new ArrayList<JsonObject>();

    private final List<JsonObject> rows = new ArrayList<JsonObject>();

    ClientJobs() throws Exception {
        peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        peer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // String.valueOf turns a missing header into "null", so the map never gets a null
            // value and check fails on the comparison instead.
            traceIds.put(path, String.valueOf(exchange.getRequestHeaders().getFirst(Headers.TRACE_ID.getValue())));
            byte[] body = ("{\"name\": \"n\", \"cluster_name\": \"c\", \"cluster_uuid\": \"u\", \"tagline\": \"You Know, for Search\","
                    + " \"version\": {\"number\": \"7.17.28\", \"build_flavor\": \"default\", \"build_type\": \"tar\", \"build_hash\": \"h\","
                    + " \"build_date\": \"2025-01-01T00:00:00.000Z\", \"build_snapshot\": false, \"lucene_version\": \"8.11.3\","
                    + " \"minimum_wire_compatibility_version\": \"6.8.0\", \"minimum_index_compatibility_version\": \"6.0.0-beta1\"}}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.getResponseHeaders().add("X-Elastic-Product", "Elasticsearch");
            // HEAD gets -1, no body; paths containing "missing" get 404, which the client rows
            // count as errors.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : body.length);
            if (!"HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        peer.start();
        // the agent has reached the server once its first metrics do
        String message;
        // Messages before the first METRIC are consumed and dropped, not kept as events; a
        // 30-second poll with nothing fails.
        do {
            message = server.poll(30);
            assertTrue("no metrics reached the server", message != null);
        } while (!message.contains("\"dataType\":\"METRIC\""));
    }

    String url(String path) {
        return "http://127.0.0.1:" + peer.getAddress().getPort() + path;
    }

    /**
     * The socket closes before returning, so nothing listens on the port and a request to it
     * fails.
     */
    static String closedUrl(String path) throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + path;
        }
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * Starts a server in a JVM of its own (java and the arguments), its output in dir/server.log, and waits
     * until it answers on the loopback port.
     */
    static Process startServer(File dir, int port, List<String> arguments) throws Exception {
        List<String> command = new ArrayList<String>();
        // The server runs on the same java as the tests.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.addAll(arguments);
        // Standard error is merged into server.log, so one file shows why a start failed.
        Process server = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(dir, "server.log")).start();
        long end = System.currentTimeMillis() + 120000;
        while (true) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return server;
            } catch (Exception notYet) {
                assertTrue("the server did not start, see " + dir + "/server.log", server.isAlive() && System.currentTimeMillis() < end);
                Thread.sleep(500);
            }
        }
    }

    /**
     * Stops the server and deletes its folder.
     */
    static void stopServer(Process server, File dir) throws Exception {
        server.destroy();
        server.waitFor();
        // Reverse order deletes each file before the folder that holds it; failed deletes are
        // ignored.
        Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }

    /**
     * Runs the call in a trace of its own, as an entry plug-in would start it; a failing call is
     * taken as it is.
     *
     * @return the trace id
     */
    static String traced(Callable<?> call) {
        // No parent and kind JOB, so the call starts a new trace.
        StartTraceRequest request = new StartTraceRequest("apmtest/ClientJobs", "traced", null, null, null);
        request.setKind("JOB");
        request.setSource("/client");
        String traceId = TraceCollector.onStart(request).getTraceId();
        try {
            // An exception is ignored, and onFinally always runs, so the trace ends either way.
            call.call();
        } catch (Exception ignored) {
        } finally {
            TraceCollector.onFinally();
        }
        return traceId;
    }

    /**
     * Waits until the collector's aggregator has reported a row with the field's value (any row for
     * a null field).
     */
    JsonObject row(String collector, String aggregator, String field, String value) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            for (JsonObject row : rows) {
                // "@" is the collector/aggregator tag that read() adds to each row.
                if (row.get("@").getAsString().equals(collector + "/" + aggregator)
                        && (field == null || row.has(field) && row.get(field).getAsString().equals(value))) {
                    return row;
                }
            }
            // On timeout only this collector's rows are listed, to keep the message short.
            if (System.currentTimeMillis() > end) {
                StringBuilder reported = new StringBuilder();
                for (JsonObject row : rows) {
                    if (row.get("@").getAsString().startsWith(collector + "/")) {
                        reported.append(row).append('\n');
                    }
                }
                throw new AssertionError("no " + collector + "/" + aggregator + " row with " + field + "=" + value + " in\n" + reported);
            }
            // Each loop polls at most one message, so rows seen earlier are checked before
            // waiting.
            read();
        }
    }

    /**
     * Checks the rows and the client span of one call to the path in the trace, and that the trace id
     * went out with the request; status null: no status code row is looked for.
     */
    void check(String traceId, String path, String kind, String status) throws Exception {
        JsonObject invocation = row("HttpClient", "invocation", "url", path);
        // Exactly one call per path, so each path must be used once per ClientJobs.
        assertEquals(invocation.toString(), 1, invocation.get("invokeCount").getAsInt());
        assertEquals(invocation.toString(), path.contains("missing") ? 1 : 0, invocation.get("errorCount").getAsInt());
        assertTrue(invocation.toString(), invocation.get("totalTime").getAsLong() >= 0);
        row("HttpClient", "hostInvocation", "envId", url(""));
        if (status != null) {
            row("HttpClient", "statusCode", "statusCode", status);
        }
        // The peer must have seen this trace's id in the request header.
        assertEquals(traceId, traceIds.get(path));
        event(traceId, kind);
    }

    /**
     * Checks the error row of a call to the path on a closed port.
     */
    void checkClosed(String path) throws Exception {
        JsonObject invocation = row("HttpClient", "invocation", "url", path);
        assertEquals(invocation.toString(), 1, invocation.get("errorCount").getAsInt());
        row("HttpClient", "exception", null, null);
    }

    /**
     * Waits until an event of the trace with the kind has reached the server.
     */
    JsonObject event(String traceId, String kind) throws Exception {
        return event(traceId, kind, null);
    }

    /**
     * Waits until an event of the trace with the kind and the method (any, for null) has reached the server.
     */
    JsonObject event(String traceId, String kind, String method) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            for (JsonObject event : events) {
                // Events without a kind are skipped.
                if (traceId.equals(event.get("traceId").getAsString()) && event.has("kind")
                        && kind.equals(event.get("kind").getAsString())
                        && (method == null || method.equals(event.get("method").getAsString()))) {
                    return event;
                }
            }
            assertTrue("no " + kind + " event of " + traceId + " in " + events, System.currentTimeMillis() < end);
            read();
        }
    }

    /**
     * @return how many events of the trace with the kind have reached the server, a few seconds after the first
     */
    long count(String traceId, String kind) throws Exception {
        // After the first event, three more polls of up to a second each let late duplicates
        // arrive before counting.
        event(traceId, kind);
        for (int i = 0; i < 3; i++) {
            read();
        }
        return events.stream().filter(e -> traceId.equals(e.get("traceId").getAsString()) && e.has("kind")
                && kind.equals(e.get("kind").getAsString())).count();
    }

    private void read() throws Exception {
        String message = server.poll(1);
        if (message == null) {
            return;
        }
        if (message.contains("\"dataType\":\"EVENT\"")) {
            for (JsonElement event : JsonParser.parseString(StandInServer.body(message)).getAsJsonArray()) {
                events.add(event.getAsJsonObject());
            }
        } else if (message.contains("\"dataType\":\"METRIC\"")) {
            JsonObject metrics = JsonParser.parseString(StandInServer.body(message)).getAsJsonObject().getAsJsonObject("metrics");
            for (String collector : metrics.keySet()) {
                JsonObject aggregators = metrics.getAsJsonObject(collector);
                for (String aggregator : aggregators.keySet()) {
                    // Non-array values under a collector are skipped; only arrays hold rows.
                    if (!aggregators.get(aggregator).isJsonArray()) {
                        continue;
                    }
                    for (JsonElement row : aggregators.getAsJsonArray(aggregator)) {
                        // Tags the row so row() can match collector and aggregator.
                        row.getAsJsonObject().addProperty("@", collector + "/" + aggregator);
                        rows.add(row.getAsJsonObject());
                    }
                }
            }
        }
    }

    @Override
    public void close() {
        // stop(0) does not wait for open exchanges.
        peer.stop(0);
        server.stop();
    }
}
