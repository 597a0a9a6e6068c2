package apmtest;

import org.junit.Test;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;

/**
 * Requests to a Reactor Netty HTTP server: URL rows, status codes, transactions and a root span
 * per request reach the stand-in server.
 */
public class ReactorNettyServerTest {

    @Test
    public void requestsAreCountedAndTraced() throws Exception {
        StandInServer server = new StandInServer(WebJob.PARAMETERS);
        // Port 0 takes a free port, which is read back with netty.port().
        DisposableServer netty = HttpServer.create().host("127.0.0.1").port(0)
                .route(routes -> routes.get("/hello", (request, response) -> response.sendString(Mono.just("hello")))
                        .post("/echo", (request, response) -> response.send(request.receive().retain()))
                        .get("/fail", (request, response) -> Mono.error(new IllegalStateException("fail"))))
                .bindNow();
        try {
            WebJob.check(server, "http://127.0.0.1:" + netty.port(), "ReactorNetty", "/hello", null, "/fail");
        } finally {
            // The Netty server is disposed before the other server stops.
            netty.disposeNow();
            server.stop();
        }
    }
}
