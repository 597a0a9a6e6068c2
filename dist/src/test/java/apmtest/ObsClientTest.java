package apmtest;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.obs.services.ObsClient;
import com.obs.services.internal.RestStorageService;

import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * OBS through the stand-in SDK of stubs/obs-sdk, whose requests OkHttp sends to a loopback peer and
 * to a closed port. No plug-in here instruments OkHttp: no trace headers go out.
 */
public class ObsClientTest {

    private ClientJobs jobs;

    @Before
    public void start() throws Exception {
        jobs = new ClientJobs();
    }

    @After
    public void stop() {
        jobs.close();
    }

    @Test
    public void obsClient() throws Exception {
        ObsClient obs = new ObsClient();
        RestStorageService storage = new RestStorageService();
        String ok = jobs.url("/bucket/obj");
        // a key that stands in the host too is replaced in the path only
        String closed = ClientJobs.closedUrl("/bucket/1");
        String traceId = ClientJobs.traced(() -> obs.doActionWithResult("getObject", "bucket", () -> {
            // Closing the response releases OkHttp's connection. The 200 answered here is what the
            // statusCode row checks.
            try (Response response = storage.performRequest(new Request.Builder().url(ok).build(), new HashMap<String, String>(), "bucket", true, false)) {
                return response.code();
            }
        }));
        // This request goes to a closed port and fails. Its row is checked below for one error.
        ClientJobs.traced(() -> obs.doActionWithResult("getObject", "bucket",
                () -> storage.performRequest(new Request.Builder().url(closed).build(), new HashMap<String, String>(), "bucket", true, false)));
        // the failed call no longer keeps Apache HttpClient calls of this thread out of the statistics
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            // The response is closed at once so the client's connection is released.
            client.execute(new HttpGet(jobs.url("/obs/after"))).close();
        }
        jobs.row("HttpClient", "invocation", "url", "/obs/after");

        // Each path segment is expected to read {key}. For example, ".../bucket/obj" becomes
        // ".../{key}/{key}", while the scheme, host and port stay as they are.
        JsonObject row = jobs.row("ObsClient", "obsClientInvocation", "url", ok.replace("/bucket/obj", "/{key}/{key}"));
        // Exactly one call and no error: the failed call has its own row under the closed URL.
        assertEquals(row.toString(), 1, row.get("invokeCount").getAsInt());
        assertEquals(row.toString(), 0, row.get("errorCount").getAsInt());
        jobs.row("ObsClient", "statusCode", "statusCode", "200");
        // The event must belong to the trace of the successful call.
        jobs.event(traceId, "ObsClient");
        JsonObject error = jobs.row("ObsClient", "obsClientInvocation", "url", closed.replace("/bucket/1", "/{key}/{key}"));
        assertEquals(error.toString(), 1, error.get("errorCount").getAsInt());
    }
}
