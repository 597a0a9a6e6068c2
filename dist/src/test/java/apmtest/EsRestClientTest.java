/*
 * Runs four client calls, each inside its own trace: a GET and a ping that reach the ClientJobs
 * peer, and a synchronous and an asynchronous GET to a closed port. It then reads the EsRestClient
 * rows and span events back from the same ClientJobs. All three clients are opened in one
 * try-with-resources, so their connections close before stop tears the fixture down.
 */
package apmtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpHost;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseListener;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Elasticsearch low-level and high-level REST clients against a loopback peer that answers like
 * Elasticsearch, and the low-level client against a closed port, synchronously and not. Their requests go out through
 * Apache HttpAsyncClient, which no plug-in here instruments: no trace headers, no HttpClient rows.
 */
public class EsRestClientTest {

    /**
     * A fresh fixture for each test, created in start and closed in stop.
     */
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
    @SuppressWarnings("deprecation")
    public void restClients() throws Exception {
        URI peer = URI.create(jobs.url("/"));
        // Both the low-level and the high-level client point at the peer's port on loopback, while
        // the third client uses the port of ClientJobs.closedUrl, so its requests fail to connect.
        try (RestClient low = RestClient.builder(new HttpHost("127.0.0.1", peer.getPort())).build();
                RestHighLevelClient high = new RestHighLevelClient(RestClient.builder(new HttpHost("127.0.0.1", peer.getPort())));
                RestClient closed = RestClient.builder(new HttpHost("127.0.0.1", URI.create(ClientJobs.closedUrl("/")).getPort())).build()) {
            String traceId = ClientJobs.traced(() -> low.performRequest(new Request("GET", "/es/ok")));
            // The ping goes out as HEAD /, which is why its row is looked up by method further
            // down rather than by url.
            String ping = ClientJobs.traced(() -> high.ping(RequestOptions.DEFAULT));
            // Its trace id is not kept; the failure shows up in the /es/closed row checked below.
            ClientJobs.traced(() -> closed.performRequest(new Request("GET", "/es/closed")));
            // Completed by either callback, so the wait below ends whether the request succeeds or
            // fails; without it the rows could be read before the async failure is recorded.
            CompletableFuture<Void> failed = new CompletableFuture<Void>();
            String async = ClientJobs.traced(() -> closed.performRequestAsync(new Request("GET", "/es/async-closed"), new ResponseListener() {
                @Override
                public void onSuccess(Response response) {
                    failed.complete(null);
                }

                @Override
                public void onFailure(Exception exception) {
                    failed.complete(null);
                }
            }));
            // Waits at most 10 s; a TimeoutException fails the test.
            failed.get(10, TimeUnit.SECONDS);

            JsonObject ok = jobs.row("EsRestClient", "esClient", "url", "/es/ok");
            assertEquals(ok.toString(), 1, ok.get("invokeCount").getAsInt());
            assertEquals(ok.toString(), 0, ok.get("definitiveFailureCount").getAsInt());
            assertTrue(ok.toString(), ok.get("totalTime").getAsLong() >= 0);
            jobs.event(traceId, "EsRestClient");
            JsonObject head = jobs.row("EsRestClient", "esClient", "method", "HEAD");
            assertEquals(head.toString(), "/", head.get("url").getAsString());
            jobs.event(ping, "EsRestClient");
            JsonObject error = jobs.row("EsRestClient", "esClient", "url", "/es/closed");
            assertEquals(error.toString(), 1, error.get("definitiveFailureCount").getAsInt());
            // The clientInfo row has to carry the client library's version string exactly.
            jobs.row("EsRestClient", "clientInfo", "RestClientVersion", "7.17.28");
            // an async failure: its span is reported once
            assertEquals(1, jobs.count(async, "EsRestClient"));
        }
    }
}
