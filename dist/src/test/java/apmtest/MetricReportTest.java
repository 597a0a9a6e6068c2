package apmtest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The agent of this JVM harvests its JVM, GC and thread collectors each second and sends them to
 * the stand-in access server, which also hands out the collectors' parameters.
 */
public class MetricReportTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer("{\"Thread\": {\"maxThreadDepth\": 3}}");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void collectorRowsReachTheServerUntilTheirCollectorIsDisabled() throws Exception {
        String metrics = nextMetrics();
        assertTrue(metrics, metrics.contains("\"threadCount\""));
        assertTrue(metrics, metrics.contains("\"threadDetail\""));
        assertTrue(metrics, metrics.contains("\"youngGCCountTotal\"") || metrics.contains("\"fullGCCountTotal\"")
                || metrics.contains("\"ZGCCountTotal\""));
        server.writeParameters("{\"Thread\": {\"enable\": false}}");
        long end = System.currentTimeMillis() + 20000;
        while (nextMetrics().contains("\"threadDetail\"")) {
            assertTrue("Thread still reported", System.currentTimeMillis() < end);
        }
        String disabled = nextMetrics();
        assertFalse(disabled, disabled.contains("\"threadDetail\""));
        assertTrue(disabled, disabled.contains("\"threadCount\""));
    }

    private String nextMetrics() throws InterruptedException {
        while (true) {
            String message = server.poll(30);
            assertTrue("no metrics reached the server", message != null);
            if (message.contains("\"dataType\":\"METRIC\"")) {
                return message;
            }
        }
    }
}
