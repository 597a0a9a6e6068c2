package apmtest;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.time.Duration;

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
 * closed port (for Reactor Netty, with 0.9, whose connection failures 075 hooks).
 */
public class HttpClientJobsTest {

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
    public void reactorNettyClient() throws Exception {
        reactor.netty.http.client.HttpClient client = reactor.netty.http.client.HttpClient.create();
        String traceId = ClientJobs.traced(() -> client.get().uri(jobs.url("/rn/ok")).responseSingle((response, body) -> body.asString()).block(Duration.ofSeconds(10)));
        String missing = ClientJobs.traced(() -> client.get().uri(jobs.url("/rn/missing")).response().block(Duration.ofSeconds(10)));
        jobs.check(traceId, "/rn/ok", "ReactorNetty", "200");
        jobs.check(missing, "/rn/missing", "ReactorNetty", "404");
    }

    @Test
    public void reactorNetty09ClosedPort() throws Exception {
        File[] jars = new File("target/drivers/reactor-netty-0.9").listFiles();
        URL[] urls = new URL[jars.length];
        for (int i = 0; i < jars.length; i++) {
            urls[i] = jars[i].toURI().toURL();
        }
        try (URLClassLoader loader = new URLClassLoader(urls, null)) {
            Class<?> httpClient = loader.loadClass("reactor.netty.http.client.HttpClient");
            Object get = httpClient.getMethod("get").invoke(httpClient.getMethod("create").invoke(null));
            Object sender = loader.loadClass("reactor.netty.http.client.HttpClient$UriConfiguration")
                    .getMethod("uri", String.class).invoke(get, ClientJobs.closedUrl("/rn09/closed"));
            Object response = loader.loadClass("reactor.netty.http.client.HttpClient$ResponseReceiver").getMethod("response").invoke(sender);
            ClientJobs.traced(() -> loader.loadClass("reactor.core.publisher.Mono").getMethod("block", Duration.class).invoke(response, Duration.ofSeconds(10)));
        }
        jobs.checkClosed("/rn09/closed");
    }

    private static int read(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int code = connection.getResponseCode();
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return in.read();
        }
    }
}
