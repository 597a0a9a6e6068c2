package apmtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.google.gson.JsonObject;

import java.net.InetSocketAddress;

import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapResource;
import org.eclipse.californium.core.CoapServer;
import org.eclipse.californium.core.coap.CoAP;
import org.eclipse.californium.core.network.CoapEndpoint;
import org.eclipse.californium.core.network.Endpoint;
import org.eclipse.californium.core.network.config.NetworkConfig;
import org.eclipse.californium.core.server.resources.CoapExchange;
import org.junit.Test;

/**
 * A Californium 2.6 client's requests to a Californium server in the same JVM, on loopback: client and
 * server rows, and the server span continues the client's trace.
 */
public class CoapTest {

    @Test
    public void requestsAreCountedAndTraced() throws Exception {
        // settings without Californium.properties, which the standard ones write to the working folder
        NetworkConfig config = NetworkConfig.createStandardWithoutFile();
        CoapServer server = new CoapServer(config);
        server.addEndpoint(endpoint(config));
        server.add(new CoapResource("hello") {
            @Override
            public void handleGET(CoapExchange exchange) {
                exchange.respond("hello");
            }
        }, new CoapResource("fail") {
            @Override
            public void handleGET(CoapExchange exchange) {
                throw new IllegalStateException("fail");
            }
        });
        server.start();
        String base = "coap://127.0.0.1:" + server.getEndpoints().get(0).getAddress().getPort();
        CoapClient client = new CoapClient();
        client.setEndpoint(endpoint(config));
        try (ClientJobs jobs = new ClientJobs()) {
            String hello = ClientJobs.traced(() -> client.setURI(base + "/hello").get());
            String missing = ClientJobs.traced(() -> client.setURI(base + "/missing").get());
            // a handler that throws: Californium answers with a reset
            String fail = ClientJobs.traced(() -> client.setURI(base + "/fail").get());
            // the server names the host of the Uri-Host option, which a request to an address does not have
            check(jobs, hello, base + "/hello", "coap://localhost/hello", false);
            check(jobs, missing, base + "/missing", "coap://localhost/missing", true);
            check(jobs, fail, base + "/fail", "coap://localhost/fail", true);
            // a request that times out (and is canceled after) is counted once
            String closed = "coap://127.0.0.1:" + ClientJobs.freePort() + "/closed";
            NetworkConfig fast = NetworkConfig.createStandardWithoutFile().setInt(NetworkConfig.Keys.ACK_TIMEOUT, 100)
                    .setInt(NetworkConfig.Keys.MAX_RETRANSMIT, 0);
            client.setEndpoint(endpoint(fast));
            ClientJobs.traced(() -> client.setURI(closed).get());
            JsonObject timedOut = jobs.row("CoapClient", "detail", "url", closed);
            assertEquals(timedOut.toString(), 1, timedOut.get("invokeCount").getAsInt());
            assertEquals(timedOut.toString(), 1, timedOut.get("errorCount").getAsInt());
            // past the server's 1000 urls a request has no row, and its span still reaches the server
            client.setEndpoint(endpoint(config));
            for (int i = 0; i < 1000; i++) {
                client.setURI(base + "/url" + i).get();
            }
            jobs.event(ClientJobs.traced(() -> client.setURI(base + "/beyond").get()), "CoapServer");
        } finally {
            client.shutdown();
            server.destroy();
        }
    }

    private static void check(ClientJobs jobs, String traceId, String clientUrl, String serverUrl, boolean error) throws Exception {
        for (JsonObject row : new JsonObject[] {jobs.row("CoapClient", "detail", "url", clientUrl), jobs.row("CoapServer", "detail", "url", serverUrl)}) {
            assertEquals(row.toString(), 1, row.get("invokeCount").getAsInt());
            assertEquals(row.toString(), error ? 1 : 0, row.get("errorCount").getAsInt());
        }
        // the span of send, which the response ends
        JsonObject client = jobs.event(traceId, "CoapClient", "send");
        assertNotEquals(client.toString(), "-1", client.getAsJsonObject("tags").get("coap.mid").getAsString());
        JsonObject server = jobs.event(traceId, "CoapServer");
        assertEquals(server.toString(), client.get("nextSpanId").getAsString(), server.get("spanId").getAsString());
        assertEquals(server.toString(), error, server.get("hasError").getAsBoolean());
    }

    private static Endpoint endpoint(NetworkConfig config) {
        return new CoapEndpoint.Builder().setNetworkConfig(config).setInetSocketAddress(new InetSocketAddress("127.0.0.1", 0)).build();
    }
}
