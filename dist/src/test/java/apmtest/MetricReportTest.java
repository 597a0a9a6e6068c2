package apmtest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The agent of this JVM harvests its JVM, GC and thread collectors each second and sends them to
 * the stand-in access server, which also hands out the collectors' parameters.
 */
public class MetricReportTest {

    private Process server;

    private File parameters;

    private final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();

    @Before
    public void startServer() throws Exception {
        parameters = File.createTempFile("parameters", ".json");
        write("{\"Thread\": {\"maxThreadDepth\": 3}}");
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "../stubs/AccessServer.java", "--port", "18081", "--parameters", parameters.getPath())
                .redirectErrorStream(true).start();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readMessages();
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    @After
    public void stopServer() {
        server.destroy();
        parameters.delete();
    }

    @Test
    public void collectorRowsReachTheServerUntilTheirCollectorIsDisabled() throws Exception {
        String metrics = nextMetrics();
        assertTrue(metrics, metrics.contains("\"threadCount\""));
        assertTrue(metrics, metrics.contains("\"threadDetail\""));
        assertTrue(metrics, metrics.contains("\"youngGCCountTotal\"") || metrics.contains("\"fullGCCountTotal\"")
                || metrics.contains("\"ZGCCountTotal\""));
        write("{\"Thread\": {\"enable\": false}}");
        long end = System.currentTimeMillis() + 20000;
        while (nextMetrics().contains("\"threadDetail\"")) {
            assertTrue("Thread still reported", System.currentTimeMillis() < end);
        }
        String disabled = nextMetrics();
        assertFalse(disabled, disabled.contains("\"threadDetail\""));
        assertTrue(disabled, disabled.contains("\"threadCount\""));
    }

    private void write(String json) throws Exception {
        Files.write(parameters.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private String nextMetrics() throws InterruptedException {
        while (true) {
            String message = messages.poll(30, TimeUnit.SECONDS);
            assertTrue("no metrics reached the server", message != null);
            if (message.contains("\"dataType\":\"METRIC\"")) {
                return message;
            }
        }
    }

    /**
     * Splits the server's output into messages, each from its " message type " line on.
     */
    private void readMessages() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
            StringBuilder message = null;
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains(" message type ") || line.contains(" agent ")) {
                    if (message != null) {
                        messages.add(message.toString());
                    }
                    message = new StringBuilder();
                }
                if (message != null) {
                    message.append(line).append('\n');
                }
            }
        } catch (Exception ignored) {
        }
    }
}
