package apmtest;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

/**
 * Requests to an embedded Tomcat: URL rows, status codes, transactions and a root span per
 * request, with the bodies, reach the stand-in server.
 */
public class TomcatUrlTest {

    @Test
    public void requestsAreCountedAndTraced() throws Exception {
        StandInServer server = new StandInServer(WebJob.PARAMETERS);
        Tomcat tomcat = new Tomcat();
        try {
            tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
            // Port 0 takes any free port. getLocalPort reads the chosen one after start.
            tomcat.getConnector().setPort(0);
            tomcat.getConnector().setProperty("address", "127.0.0.1");
            Context context = tomcat.addContext("", null);
            Tomcat.addServlet(context, "echo", new EchoServlet());
            context.addServletMappingDecoded("/*", "echo");
            tomcat.start();
            WebJob job = WebJob.check(server, "http://127.0.0.1:" + tomcat.getConnector().getLocalPort(), "Tomcat", "/hello", "/echo", "/fail");
            // the request that throws is an error row, with its status code
            assertTrue(job.codes.toString(), job.codes.contains("500"));
        } finally {
            tomcat.stop();
            tomcat.destroy();
            server.stop();
        }
    }
}
