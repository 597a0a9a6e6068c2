package apmtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;
import com.huawei.function.runtime.rpc.generate.InitializerRequest;
import com.huawei.function.runtime.rpc.generate.InvokeRequest;
import com.huawei.function.runtime.rpc.generate.LoadRequest;
import com.huawei.services.runtime.action.RuntimeServerHandler;

import java.util.Arrays;

import org.junit.Test;

/**
 * A function loaded, initialized and invoked through the stand-in FunctionGraph runtime (stubs/functiongraph):
 * the agent, started without keys, waits; the load hands the function's access key and names to it and starts it,
 * the init and the invoke are traced, and the invoke is counted in the Functiongraph rows. Run in a JVM of its own.
 */
public class FunctionGraphTest {

    /**
     * Must be public and static: the runtime loads it by Method as the function and passes the
     * request body as the event.
     */
    public static String hello(String event) {
        return "hello " + event;
    }

    @Test
    public void invokedFunctionIsTracedAndCounted() throws Exception {
        StandInServer server = new StandInServer("{}");
        try {
            // no keys in its settings: the agent waits for the load (it would report within the access client's
            // 5 s retry and a period)
            assertEquals(null, server.poll(7));
            RuntimeServerHandler handler = new RuntimeServerHandler();
            // Example: "0@default@hello:latest" and project "project" give envName
            // "0:hello_latest:project" and the init source "hello_latest.init". FAAS_LOAD_TIME=5
            // gives the loadTime tag "5 ms".
            handler.loadFunction(new LoadRequest(FunctionGraphTest.class.getMethod("hello", String.class), Arrays.asList(
                    "func-FAAS_TRACE_AK=test-ak", "func-FAAS_TRACE_SK=test-sk", "func-FAAS_FUNCTION_NAME=0@default@hello:latest",
                    "func-FAAS_PROJECT_NAME=project", "func-FAAS_LOAD_TIME=5")));
            handler.initializeFunction(new InitializerRequest());
            // The body "{}" is passed as the event, so the answer is "hello {}".
            assertEquals("hello {}", handler.processInvoke(new InvokeRequest(ByteString.copyFromUtf8("{}"))));

            JsonObject init = null;
            JsonObject invoke = null;
            JsonObject metrics = null;
            long end = System.currentTimeMillis() + 60000;
            // The init span, the invoke span and a metrics message with Functiongraph rows may
            // arrive in any order and messages; waits up to 60 s for all three.
            while (init == null || invoke == null || metrics == null) {
                assertTrue("init " + init + ", invoke " + invoke + ", metrics " + metrics, System.currentTimeMillis() < end);
                String message = server.poll(1);
                if (message == null) {
                    continue;
                }
                JsonElement body = JsonParser.parseString(StandInServer.body(message));
                if (message.contains("\"dataType\":\"EVENT\"")) {
                    for (JsonElement event : body.getAsJsonArray()) {
                        if ("hello_latest.init".equals(text(event.getAsJsonObject(), "source"))) {
                            init = event.getAsJsonObject();
                        } else if ("apmtest.FunctionGraphTest.hello".equals(text(event.getAsJsonObject(), "source"))) {
                            invoke = event.getAsJsonObject();
                        }
                    }
                } else if (message.contains("\"dataType\":\"METRIC\"")
                        && body.getAsJsonObject().getAsJsonObject("metrics").has("Functiongraph")) {
                    metrics = body.getAsJsonObject();
                }
            }
            // the load's settings: the agent reports with the function's access key and names
            JsonObject agent = metrics.getAsJsonObject("agent");
            // the tags name the libraries found in this JVM only
            assertFalse(metrics.toString(), metrics.getAsJsonArray("tags").toString().contains("\"Mysql\""));
            assertEquals("test-ak", text(agent, "accessKey"));
            assertEquals("0:hello_latest:project", text(agent, "envName"));
            JsonObject rows = metrics.getAsJsonObject("metrics").getAsJsonObject("Functiongraph");
            JsonObject detail = rows.getAsJsonArray("detail").get(0).getAsJsonObject();
            assertEquals(rows.toString(), "apmtest.FunctionGraphTest.hello", text(detail, "method"));
            assertEquals(rows.toString(), 1, detail.get("invokeCount").getAsInt());
            JsonObject cluster = rows.getAsJsonArray("cluster").get(0).getAsJsonObject();
            // The cluster row is keyed "user".
            assertEquals(rows.toString(), "user", text(cluster, "clusterId"));
            assertEquals(rows.toString(), 1, cluster.get("invokeCount").getAsInt());
            // the invoke's span takes in the load, preload and init times, and names the init's trace
            assertEquals("Functiongraph", text(init, "kind"));
            assertEquals("Functiongraph", text(invoke, "kind"));
            assertEquals(invoke.toString(), "load | preload | init | processInvoke", text(invoke, "method"));
            JsonObject tags = invoke.getAsJsonObject("tags");
            assertEquals(invoke.toString(), text(init, "traceId"), text(tags, "initTraceId"));
            assertEquals(invoke.toString(), "5 ms", text(tags, "loadTime"));
            // initTime is the init span's timeUsed with " ms" appended.
            assertEquals(invoke.toString(), text(init, "timeUsed") + " ms", text(tags, "initTime"));
        } finally {
            server.stop();
        }
    }

    /**
     * Gives null for an absent key or a JSON null, so assertEquals compares null instead of
     * throwing.
     */
    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
