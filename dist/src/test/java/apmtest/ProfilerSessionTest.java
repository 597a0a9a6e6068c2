package apmtest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rendarel.apm.bootstrap.profiler.ProfilerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A profiling session started and stopped from the stand-in access server runs through the
 * stand-in native agent: the agent answers ProfilingSessionStarted, and on stop sends the call
 * stack tags set during the session, then ProfilingSessionStopped.
 */
public class ProfilerSessionTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer("{}");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void sessionStartsAndStopsThroughTheNativeStandIn() throws Exception {
        // the server sends to the agents it has heard from: it has taken the first message once it
        // prints the second
        next(" message type ");
        next(" message type ");
        // The started reply must carry the session id s1 given here.
        server.type("21 start s1");
        String started = next("ProfilingSessionStarted");
        assertTrue(started, started.contains("\"sessionId\":\"s1\""));

        // The tag is set on another thread. The join waits up to 10 seconds for it, so that the
        // tag is set before the stop is sent.
        Thread request = new Thread(() -> ProfilerService.getInstance().generateTxTag("/orders", "GET"));
        request.start();
        request.join(10000);
        server.type("21 stop");
        // the agent's sender threads may send the data and the stop response in either order
        String data = null;
        boolean stopped = false;
        // Loops until both the tag data and the stop reply have been seen. Messages matching
        // neither text are skipped inside next.
        while (data == null || !stopped) {
            String message = next("\"dataType\":\"CallstackTags\"", "ProfilingSessionStopped");
            stopped |= message.contains("ProfilingSessionStopped");
            data = message.contains("CallstackTags") ? message : data;
        }
        assertTrue(data, data.contains(" message type 22 ") && data.contains("\"sessionId\":\"s1\""));
        // Method GET and path /orders give the tag "API:GET_/orders".
        assertTrue(data, StandInServer.body(data).contains("API:GET_/orders"));
        // a start without an id does not take the last one
        server.type("21 start");
        started = next("ProfilingSessionStarted");
        assertFalse(started, started.contains("s1"));
    }

    /**
     * Returns the first message containing any of the texts and skips the rest. All polls share
     * one 30-second deadline. Each poll waits the remaining whole seconds, at least 1: with 29,500
     * ms left it waits 29 s.
     */
    private String next(String... texts) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            String message = server.poll(Math.max(1, (end - System.currentTimeMillis()) / 1000));
            // A null poll or a passed deadline fails the test, naming only the first text.
            assertTrue("no message with " + texts[0], message != null && System.currentTimeMillis() < end);
            for (String text : texts) {
                if (message.contains(text)) {
                    return message;
                }
            }
        }
    }
}
