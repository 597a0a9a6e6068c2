package apmtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What the web tests look for at the stand-in server. Each second until all is seen, GET /hello
 * twice, POST /echo with a body, and GET /fail go to the application at base; the URL collector's
 * rows (calls and errors by url, status codes), the transactions and the root spans of kind are
 * gathered from the server's messages.
 */
final class WebJob {

    /** the URL collector's parameters: request and response bodies are captured */
    static final String PARAMETERS = "{\"Url\": {\"bodyDetail\": true, \"bodyLength\": 100}}";

    /**
     * The Url collector's invokeCount by url, summed over every metric message seen.
     */
    final Map<String, Long> calls = new HashMap<String, Long>();

    /**
     * The Url collector's errorCount by url, summed the same way.
     */
    final Map<String, Long> errors = new HashMap<String, Long>();

    /**
     * The statusCode values of the Url collector's statusGroup rows.
     */
    final Set<String> codes = new HashSet<String>();

    /**
     * The Transaction rows' txName values; the loop waits for "GET " followed by the hello url.
     */
    final Set<String> transactions = new HashSet<String>();

    /** the trace ids of the root spans, by url */
    final Map<String, Set<String>> roots = new HashMap<String, Set<String>>();

    /**
     * The tags of the root spans of kind, by url, kept only when they hold requestBody; a later
     * span replaces an earlier one.
     */
    final Map<String, JsonObject> tags = new HashMap<String, JsonObject>();

    /** every span's kind, class and method: "kind class.method" */
    final Set<String> spans = new HashSet<String>();

    /** the SpringBean rows' calls and errors by "class.method" */
    final Map<String, Long> beanCalls = new HashMap<String, Long>();

    final Map<String, Long> beanErrors = new HashMap<String, Long>();

    /**
     * Sends the requests until the rows and spans of hello, echo (with its bodies; null: not looked for) and
     * fail are seen.
     */
    static WebJob check(StandInServer server, String base, String kind, String hello, String echo, String fail) throws Exception {
        WebJob job = new WebJob();
        // One minute in all; the assertion in the loop fails the test and shows what has been
        // gathered so far.
        long end = System.currentTimeMillis() + 60000;
        long sent = 0;
        // Each round sends two hello requests, so the loop waits for two hello calls and two hello
        // trace ids. && binds tighter than ||, so the bodies are awaited only when echo is given.
        while (job.calls.getOrDefault(hello, 0L) < 2 || job.errors.getOrDefault(fail, 0L) < 1 || !job.codes.contains("200")
                || !job.transactions.contains("GET " + hello)
                || job.roots.getOrDefault(hello, new HashSet<String>()).size() < 2 || echo != null && !job.tags.containsKey(echo)) {
            assertTrue("calls " + job.calls + ", errors " + job.errors + ", codes " + job.codes + ", transactions "
                    + job.transactions + ", roots " + job.roots.keySet() + ", bodies " + job.tags, System.currentTimeMillis() < end);
            // sent starts at 0, so the first round sends at once and later rounds at most once a
            // second. The counts keep growing, so the bounds are minimums.
            if (System.currentTimeMillis() - sent > 1000) {
                sent = System.currentTimeMillis();
                assertEquals(200, send(base + "/hello", null));
                assertEquals(200, send(base + "/hello", null));
                assertEquals(200, send(base + "/echo", "ping"));
                assertEquals(500, send(base + "/fail", null));
            }
            String message = server.poll(1);
            if (message != null) {
                job.read(message, kind);
            }
        }
        if (echo == null) {
            return job;
        }
        // Not null: the loop ends only once tags holds echo.
        JsonObject echoTags = job.tags.get(echo);
        assertEquals(echoTags.toString(), "ping", echoTags.get("requestBody").getAsString());
        assertEquals(echoTags.toString(), "ping", echoTags.get("responseBody").getAsString());
        return job;
    }

    private void read(String message, String kind) {
        // A substring tells the kind of message; messages of any other dataType are dropped.
        if (message.contains("\"dataType\":\"EVENT\"")) {
            for (JsonElement element : JsonParser.parseString(StandInServer.body(message)).getAsJsonArray()) {
                JsonObject event = element.getAsJsonObject();
                spans.add(text(event, "kind") + " " + text(event, "className") + "." + text(event, "method"));
                // A root span has no parentEventId, or a JSON null one.
                if (kind.equals(text(event, "kind")) && text(event, "parentEventId") == null) {
                    // A set, so a span seen in two messages adds one trace id.
                    roots.computeIfAbsent(text(event, "source"), k -> new HashSet<String>()).add(text(event, "traceId"));
                    if (event.has("tags") && event.getAsJsonObject("tags").has("requestBody")) {
                        tags.put(text(event, "source"), event.getAsJsonObject("tags"));
                    }
                }
            }
        } else if (message.contains("\"dataType\":\"METRIC\"")) {
            JsonObject metrics = JsonParser.parseString(StandInServer.body(message)).getAsJsonObject().getAsJsonObject("metrics");
            for (JsonElement row : rows(metrics, "Url", "url")) {
                String url = text(row.getAsJsonObject(), "url");
                calls.merge(url, row.getAsJsonObject().get("invokeCount").getAsLong(), Long::sum);
                errors.merge(url, row.getAsJsonObject().get("errorCount").getAsLong(), Long::sum);
            }
            for (JsonElement row : rows(metrics, "Url", "statusGroup")) {
                codes.add(text(row.getAsJsonObject(), "statusCode"));
            }
            for (JsonElement row : rows(metrics, "SpringBean", "springbean")) {
                String method = text(row.getAsJsonObject(), "class") + "." + text(row.getAsJsonObject(), "method");
                beanCalls.merge(method, row.getAsJsonObject().get("invokeCount").getAsLong(), Long::sum);
                beanErrors.merge(method, row.getAsJsonObject().get("errorCount").getAsLong(), Long::sum);
            }
            for (JsonElement row : rows(metrics, "Transaction", "transaction")) {
                transactions.add(text(row.getAsJsonObject(), "txName"));
            }
        }
    }

    /**
     * An empty set when the collector or the aggregator is absent, so such a message adds nothing.
     */
    private static Iterable<JsonElement> rows(JsonObject metrics, String collector, String aggregator) {
        JsonObject rows = metrics.getAsJsonObject(collector);
        return rows == null || !rows.has(aggregator) ? new HashSet<JsonElement>() : rows.getAsJsonArray(aggregator);
    }

    /**
     * Null for a missing key or a JSON null; numbers come back as their text.
     */
    static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /**
     * @return the status code of a GET, or of a POST of body
     */
    static int send(String url, String body) throws Exception {
        // Setting doOutput and writing the body turns the request into a POST.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode does not throw for 500, so /fail is checked like the others.
        int code = connection.getResponseCode();
        connection.disconnect();
        return code;
    }
}
