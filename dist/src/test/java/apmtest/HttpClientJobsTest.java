/*
 * Tests four HTTP clients against the loopback peer that ClientJobs provides: Apache HttpClient 4
 * with a pooling connection manager, Apache HttpClient 5, HttpURLConnection and the Reactor Netty
 * client. Each makes a call answered with 200, one answered with 404 and, apart from current
 * Reactor Netty, one to a closed port. Each call runs in its own trace, and the returned trace id
 * is handed to jobs.check. The HTTPS case builds its own self-signed keystore and HttpsServer. It
 * records the trace id header each request carries and compares it with the trace the client call
 * ran in. Reactor Netty 0.9 is loaded in an isolated class loader and driven by reflection.
 */
package apmtest;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.rendarel.apm.bootstrap.trace.Headers;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Apache HttpClient 4 (with its connection pool), Apache HttpClient 5, HttpURLConnection and the
 * Reactor Netty client against a loopback peer: a call that succeeds, one that gets 404 and one to a
 * closed port (for Reactor Netty, with 0.9, whose connection failures the plug-in hooks); HttpURLConnection
 * over HTTPS too.
 */
public class HttpClientJobsTest {

    /**
     * A new ClientJobs is created before each test and closed after it, so rows and events from
     * one test do not leak into the next.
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
    public void apacheHttpClient4() throws Exception {
        try (org.apache.http.impl.client.CloseableHttpClient client = org.apache.http.impl.client.HttpClients.custom()
                .setConnectionManager(new PoolingHttpClientConnectionManager()).build()) {
            // EntityUtils.toString reads the entity to the end, which releases the pooled
            // connection before the next call reuses the client.
            String traceId = ClientJobs.traced(() -> EntityUtils.toString(client.execute(new org.apache.http.client.methods.HttpGet(jobs.url("/hc4/ok"))).getEntity()));
            String missing = ClientJobs.traced(() -> EntityUtils.toString(client.execute(new org.apache.http.client.methods.HttpGet(jobs.url("/hc4/missing"))).getEntity()));
            ClientJobs.traced(() -> client.execute(new org.apache.http.client.methods.HttpGet(ClientJobs.closedUrl("/hc4/closed"))));
            jobs.check(traceId, "/hc4/ok", "Httpclient4", "200");
            jobs.check(missing, "/hc4/missing", "Httpclient4", "404");
            jobs.checkClosed("/hc4/closed");
            jobs.row("ApacheHttpClient", "connectionPool", "max", "20");
        }
    }

    @Test
    public void apacheHttpClient5() throws Exception {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            // The handler form of execute consumes and closes each response. The handler returns
            // null because the body is not needed.
            String traceId = ClientJobs.traced(() -> client.execute(new HttpGet(jobs.url("/hc5/ok")), response -> null));
            String missing = ClientJobs.traced(() -> client.execute(new HttpGet(jobs.url("/hc5/missing")), response -> null));
            ClientJobs.traced(() -> client.execute(new HttpGet(ClientJobs.closedUrl("/hc5/closed")), response -> null));
            jobs.check(traceId, "/hc5/ok", "HttpClient5", "200");
            jobs.check(missing, "/hc5/missing", "HttpClient5", "404");
            jobs.checkClosed("/hc5/closed");
        }
    }

    @Test
    public void httpUrlConnection() throws Exception {
        String traceId = ClientJobs.traced(() -> read(jobs.url("/jdk/ok")));
        String missing = ClientJobs.traced(() -> read(jobs.url("/jdk/missing")));
        ClientJobs.traced(() -> read(ClientJobs.closedUrl("/jdk/closed")));
        jobs.check(traceId, "/jdk/ok", "Jdkhttpclient", "200");
        // getResponseCode meets the 404 as the FileNotFoundException of getInputStream: an error, no status
        jobs.check(missing, "/jdk/missing", "Jdkhttpclient", null);
        jobs.checkClosed("/jdk/closed");
    }

    @Test
    public void httpsUrlConnection() throws Exception {
        // a self-signed certificate for 127.0.0.1, which the client trusts
        File keystore = new File("target/https-peer.p12");
        // The old keystore is removed so that keytool does not find the alias "peer" already
        // present and fail.
        keystore.delete();
        new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "peer",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-keystore", keystore.getPath(), "-storepass", "secret").inheritIO().start().waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust managers use the same keystore, so the client accepts the server's self-signed
        // certificate.
        trust.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // A null SecureRandom makes SSLContext use its default source of randomness.
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsServer peer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        peer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        Map<String, String> traceIds = new ConcurrentHashMap<String, String>();
        peer.createContext("/", exchange -> {
            // String.valueOf records a missing trace id header as the text "null", so the
            // assertion still fails with a readable value.
            traceIds.put(exchange.getRequestURI().getPath(), String.valueOf(exchange.getRequestHeaders().getFirst(Headers.TRACE_ID.getValue())));
            // A length of -1 sends a response with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        peer.start();
        try {
            String traceId = ClientJobs.traced(() -> {
                HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:" + peer.getAddress().getPort() + "/jdks/ok").openConnection();
                // The socket factory is set on this connection only, so the JVM's default SSL
                // settings stay unchanged.
                connection.setSSLSocketFactory(ssl.getSocketFactory());
                connection.getInputStream().close();
                return null;
            });
            JsonObject invocation = jobs.row("HttpClient", "invocation", "url", "/jdks/ok");
            assertEquals(invocation.toString(), 1, invocation.get("invokeCount").getAsInt());
            assertEquals(invocation.toString(), 0, invocation.get("errorCount").getAsInt());
            // This shows that the client sent the current trace id to the peer as a header.
            assertEquals(traceId, traceIds.get("/jdks/ok"));
            jobs.event(traceId, "Jdkhttpclient");
        } finally {
            peer.stop(0);
        }
    }

    @Test
    public void reactorNettyClient() throws Exception {
        reactor.netty.http.client.HttpClient client = reactor.netty.http.client.HttpClient.create();
        // A 10 second limit keeps a hung call from blocking the test indefinitely.
        String traceId = ClientJobs.traced(() -> client.get().uri(jobs.url("/rn/ok")).responseSingle((response, body) -> body.asString()).block(Duration.ofSeconds(10)));
        String missing = ClientJobs.traced(() -> client.get().uri(jobs.url("/rn/missing")).response().block(Duration.ofSeconds(10)));
        jobs.check(traceId, "/rn/ok", "ReactorNetty", "200");
        jobs.check(missing, "/rn/missing", "ReactorNetty", "404");
    }

    @Test
    public void reactorNetty09ClosedPort() throws Exception {
        // listFiles returns null if target/drivers/reactor-netty-0.9 is missing, and the loop then
        // throws a NullPointerException.
        File[] jars = new File("target/drivers/reactor-netty-0.9").listFiles();
        URL[] urls = new URL[jars.length];
        for (int i = 0; i < jars.length; i++) {
            urls[i] = jars[i].toURI().toURL();
        }
        // A null parent leaves only the bootstrap classes visible, so the 0.9 jars do not mix with
        // the Reactor Netty on the test class path.
        try (URLClassLoader loader = new URLClassLoader(urls, null)) {
            Class<?> httpClient = loader.loadClass("reactor.netty.http.client.HttpClient");
            // Reflection is needed because these classes come from the isolated loader and cannot
            // be cast to the types compiled into the test. This is HttpClient.create().get().
            Object get = httpClient.getMethod("get").invoke(httpClient.getMethod("create").invoke(null));
            Object sender = loader.loadClass("reactor.netty.http.client.HttpClient$UriConfiguration")
                    .getMethod("uri", String.class).invoke(get, ClientJobs.closedUrl("/rn09/closed"));
            Object response = loader.loadClass("reactor.netty.http.client.HttpClient$ResponseReceiver").getMethod("response").invoke(sender);
            // The request is made only when block subscribes, so block runs inside the trace,
            // where the connection failure is raised.
            ClientJobs.traced(() -> loader.loadClass("reactor.core.publisher.Mono").getMethod("block", Duration.class).invoke(response, Duration.ofSeconds(10)));
        }
        jobs.checkClosed("/rn09/closed");
    }

    /**
     * Returns the first byte of the body, or -1 for an empty one. Responses of 400 or more are
     * read through the error stream because getInputStream throws for them.
     */
    private static int read(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int code = connection.getResponseCode();
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return in.read();
        }
    }
}
