package apmtest;

import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

/**
 * Requests to an embedded Jetty: URL rows, status codes, transactions and a root span per
 * request, with the bodies, reach the stand-in server.
 */
public class JettyUrlTest {

    @Test
    public void requestsAreCountedAndTraced() throws Exception {
        StandInServer server = new StandInServer(WebJob.PARAMETERS);
        Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        try {
            ServletContextHandler context = new ServletContextHandler();
            context.addServlet(new ServletHolder(new EchoServlet()), "/*");
            jetty.setHandler(context);
            jetty.start();
            WebJob job = WebJob.check(server, "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort(), "Jetty",
                    "/hello", "/echo", "/fail");
            // the request that throws has the status that Jetty sets once the hook has returned
            assertTrue(job.codes.toString(), job.codes.contains("500"));
        } finally {
            jetty.stop();
            server.stop();
        }
    }
}
