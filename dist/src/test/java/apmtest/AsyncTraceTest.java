/*
 * Starts a test server that hands out JavaMethod patterns and waits until the agent has them. It
 * then runs AsyncMethodApp.job once per worker mode, plus a second scheduled run, and polls the
 * server until every trace has five events and the method metrics count at least three calls each
 * of entry and work. Event messages are grouped by trace id; metric messages add up invokeCount
 * per method. Each trace is then followed from entry to its ASYNC_THREAD event, to the worker's
 * root, and to work.
 */
package apmtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rendarel.apm.bootstrap.plugin.collector.method.JavaMethodCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The JavaMethod patterns that the stand-in access server hands out trace AsyncMethodApp.entry and
 * AsyncMethodApp.work, which entry runs on another thread: a Callable given to a thread pool, a
 * Runnable task class given to it or scheduled, and a new Thread. Each continues the trace in the
 * worker, in a segment whose span id is the ASYNC_THREAD event's next span id.
 */
public class AsyncTraceTest {

    private static final String APP = "apmtest/AsyncMethodApp";

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // entry and work of AsyncMethodApp with statistics on, so both spans and method metric
        // rows are expected.
        String patterns = "[{\"className\": \"apmtest.AsyncMethodApp\", \"methodNames\": \"entry,work\", \"statistics\": true}]";
        server = new StandInServer("{\"JavaMethod\": {\"methodPatterns\": " + patterns + "}}");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void methodsRunOnOtherThreadsContinueTheTrace() throws Exception {
        // One 60-second deadline for the patterns to arrive.
        long end = System.currentTimeMillis() + 60000;
        // AsyncMethodApp is loaded only once the patterns are there, so it is woven as it loads.
        while (JavaMethodCollector.getInstance().getMethodPatterns().isEmpty()) {
            assertTrue("no JavaMethod patterns", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        Map<String, String> workerClass = new LinkedHashMap<String, String>();
        // Expected class name of the worker's root event, as events write it; insertion order
        // fixes the run order, so "scheduled" runs last in the loop.
        workerClass.put("callable", "java.util.concurrent.FutureTask");
        workerClass.put("runnable", "apmtest/AsyncMethodTask");
        workerClass.put("thread", "java/lang/Thread");
        workerClass.put("scheduled", "apmtest/AsyncMethodTask");
        Map<String, String> modes = new HashMap<String, String>();
        // Single-threaded executors, so later jobs reuse a worker thread started inside an earlier
        // trace.
        ExecutorService pool = Executors.newFixedThreadPool(1);
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        try {
            for (String mode : workerClass.keySet()) {
                // Maps each returned trace id to its mode, for the checks below.
                modes.put(AsyncMethodApp.job("scheduled".equals(mode) ? scheduler : pool, mode), mode);
            }
            // the scheduler's thread, started in the trace before, keeps none
            modes.put(AsyncMethodApp.job(scheduler, "scheduled"), "scheduled");
        } finally {
            // Shut down even if a job fails; each job has already waited for its result.
            pool.shutdown();
            scheduler.shutdown();
        }

        // each trace: job, entry, the ASYNC_THREAD event, and in the worker its root and work
        Map<String, List<JsonObject>> traces = new HashMap<String, List<JsonObject>>();
        // the JavaMethod collector's "method" rows: calls by method name, over the harvests
        Map<String, Integer> calls = new HashMap<String, Integer>();
        end = System.currentTimeMillis() + 60000;
        // Counts come from rows summed over several harvests, since calls may be reported across
        // more than one.
        while (!allReported(traces, modes.keySet()) || calls.getOrDefault("entry", 0) < 3 || calls.getOrDefault("work", 0) < 3) {
            // On timeout, the message shows everything that arrived so far.
            assertTrue("traces " + modes + ": " + traces + ", calls " + calls, System.currentTimeMillis() < end);
            // poll may return null when nothing arrived; the loop then checks the deadline again.
            String message = server.poll(1);
            if (message == null) {
                continue;
            }
            // Messages are told apart by their dataType text; an event body is a JSON array of
            // events.
            if (message.contains("\"dataType\":\"EVENT\"")) {
                for (JsonElement event : JsonParser.parseString(StandInServer.body(message)).getAsJsonArray()) {
                    String traceId = text(event.getAsJsonObject(), "traceId");
                    traces.computeIfAbsent(traceId, k -> new ArrayList<JsonObject>()).add(event.getAsJsonObject());
                }
            } else if (message.contains("\"dataType\":\"METRIC\"")) {
                // A metric message without a JavaMethod entry, or without its method rows, is
                // skipped.
                JsonObject javaMethod = JsonParser.parseString(StandInServer.body(message)).getAsJsonObject()
                        .getAsJsonObject("metrics").getAsJsonObject("JavaMethod");
                if (javaMethod != null && javaMethod.has("method")) {
                    for (JsonElement row : javaMethod.getAsJsonArray("method")) {
                        // Every method row must belong to AsyncMethodApp.
                        assertEquals(APP, text(row.getAsJsonObject(), "class"));
                        calls.merge(text(row.getAsJsonObject(), "method"), row.getAsJsonObject().get("invokeCount").getAsInt(), Integer::sum);
                    }
                }
            }
        }
        for (Map.Entry<String, String> trace : modes.entrySet()) {
            List<JsonObject> events = traces.get(trace.getKey());
            // Within one trace: entry, then the ASYNC_THREAD event it parents with the same span
            // id, then the worker's root with the next span id, and work under that root.
            JsonObject entry = find(events, "className", APP, "method", "entry");
            assertEquals("JavaMethod", text(entry, "kind"));
            JsonObject async = find(events, "kind", "ASYNC_THREAD", "parentEventId", text(entry, "eventId"));
            assertEquals(text(entry, "spanId"), text(async, "spanId"));
            String next = text(async, "nextSpanId");
            assertNotNull(next);
            // The worker's root has no parentEventId and takes the span id that the ASYNC_THREAD
            // event handed over.
            JsonObject worker = find(events, "spanId", next, "parentEventId", null);
            // The mode is the assertion message, so a failure names the handoff that broke.
            assertEquals(trace.getValue(), workerClass.get(trace.getValue()), text(worker, "className"));
            assertEquals("ASYNC_THREAD", text(worker, "kind"));
            JsonObject work = find(events, "className", APP, "method", "work");
            assertEquals(next, text(work, "spanId"));
            assertEquals(text(worker, "eventId"), text(work, "parentEventId"));
        }
    }

    /**
     * Five is job, entry, ASYNC_THREAD, worker root and work; a trace counts as done at five or
     * more.
     */
    private static boolean allReported(Map<String, List<JsonObject>> traces, Iterable<String> traceIds) {
        for (String traceId : traceIds) {
            if (!traces.containsKey(traceId) || traces.get(traceId).size() < 5) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the one event with both values (null: the key is absent)
     */
    private static JsonObject find(List<JsonObject> events, String key1, String value1, String key2, String value2) {
        JsonObject found = null;
        for (JsonObject event : events) {
            if (equal(value1, text(event, key1)) && equal(value2, text(event, key2))) {
                // A second match fails the test, so each pair of values must pick exactly one
                // event.
                assertTrue("two events with " + key1 + "=" + value1 + ", " + key2 + "=" + value2 + ": " + events, found == null);
                found = event;
            }
        }
        assertNotNull("no event with " + key1 + "=" + value1 + ", " + key2 + "=" + value2 + ": " + events, found);
        return found;
    }

    private static boolean equal(String a, String b) {
        // Null matches only null, which lets find require a key to be absent.
        return a == null ? b == null : a.equals(b);
    }

    private static String text(JsonObject event, String key) {
        JsonElement value = event.get(key);
        // A JSON null and a missing key both read as null; primitives read as their string form.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
