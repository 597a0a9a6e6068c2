package apmtest;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Debugger requests typed on the stand-in access server reach this JVM's agent, run on Arthas, and
 * their replies (type 20) come back to the server, which prints them as JSON. A thread calls
 * DebugTarget.work meanwhile, so that trace, stack and watch see calls.
 */
public class DebuggerTest {

    /**
     * One instance held for the whole run, so instancesCommand finds it.
     */
    private static final DebugTarget TARGET = new DebugTarget();

    /**
     * Volatile so the caller thread sees stop() clear it.
     */
    private static volatile boolean calling = true;

    private static StandInServer server;

    @BeforeClass
    public static void start() throws Exception {
        Thread caller = new Thread(() -> {
            // A call about every 20 ms while calling is set, each with a new n so watch sees
            // changing results.
            for (int i = 0; calling; i++) {
                TARGET.work(i);
                try {
                    TARGET.fail();
                } catch (IllegalStateException expected) {
                    // thrown on every call
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "debug-target-caller");
        // A daemon, so it does not keep the JVM alive after the tests.
        caller.setDaemon(true);
        caller.start();
        // Started after the caller, so calls are already running when requests arrive.
        server = new StandInServer("{}");
        // the server sends to the agents that it has heard from: wait for a first message
        long end = System.currentTimeMillis() + 30000;
        String message;
        do {
            message = server.poll(1);
            assertTrue("the agent did not connect", System.currentTimeMillis() < end);
        } while (message == null || !message.contains(" message type "));
    }

    @AfterClass
    public static void stop() {
        calling = false;
        server.stop();
    }

    @Test
    public void classesMethodsInstancesAndSourceAreFound() throws Exception {
        String sc = reply("{'searchClassCommand': {'classPattern': 'apmtest.DebugTarget', 'isSingleSc': true}}");
        assertTrue(sc, sc.contains("\"searchClassResponse\"") && sc.contains("\"name\": \"apmtest.DebugTarget\""));
        // The class loader hash is reused by instancesCommand and by jadCommand's code.
        Matcher hash = Pattern.compile("\"classLoaderHash\": \"(\\w+)\"").matcher(sc);
        assertTrue(sc, hash.find());
        String sm = reply("{'searchMethodCommand': {'classPattern': 'apmtest.DebugTarget', 'methodPattern': 'work'}}");
        assertTrue(sm, sm.contains("\"searchMethodResponse\"") && sm.contains("\"methodName\": \"work\""));
        String instances = reply("{'instancesCommand': {'className': 'apmtest.DebugTarget', 'classLoaderHash': '"
                + hash.group(1) + "'}}");
        assertTrue(instances, instances.contains("\"instancesResponse\"") && instances.contains("\"type\": \"apmtest.DebugTarget\""));
        String jad = reply("{'jadCommand': {'classPattern': 'apmtest.DebugTarget', 'methodName': 'work', 'code': '"
                + hash.group(1) + "'}}");
        // The reply must contain work's source signature.
        assertTrue(jad, jad.contains("\"jadResponse\"") && jad.contains("String work(int"));
        String missing = reply("{'searchClassCommand': {'classPattern': 'apmtest.NoSuchClass', 'isSingleSc': true}}");
        // An unknown class gives a failure reply, not an empty search.
        assertTrue(missing, missing.contains("\"failureResponse\"") && missing.contains("\"message\": \"Empty Response\""));
    }

    @Test
    public void threadsAreListed() throws Exception {
        String thread = reply("{'threadCommand': {}}");
        assertTrue(thread, thread.contains("\"threadListResponse\"") && thread.contains("\"name\": \"debug-target-caller\""));
    }

    @Test
    public void callsAreTracedStackedAndWatchedThenReset() throws Exception {
        String method = "'classPattern': 'apmtest.DebugTarget', 'methodPattern': 'work'";
        String trace = reply("{'traceCommand': {" + method + "}}");
        assertTrue(trace, trace.contains("\"traceResponse\"") && trace.contains("\"methodName\": \"work\""));
        // a call that ends with an exception without a message
        String thrown = reply("{'traceCommand': {'classPattern': 'apmtest.DebugTarget', 'methodPattern': 'fail'}}");
        assertTrue(thrown, thrown.contains("\"traceResponse\"") && thrown.contains("\"type\": \"throw\""));
        String stack = reply("{'stackCommand': {" + method + "}}");
        assertTrue(stack, stack.contains("\"stackResponse\"") && stack.contains("\"threadName\": \"debug-target-caller\""));
        String watch = reply("{'watchCommand': {" + method + "}}");
        // The return value arrives as a JSON-escaped string that starts with work and its n.
        assertTrue(watch, watch.contains("\"watchResponse\"") && watch.contains("\"returnObject\": \"\\\"work "));
        // Must come after trace, stack and watch so later requests start without them.
        String reset = reply("{'resetCommand': {}}");
        assertTrue(reset, reset.contains("\"resetResponse\""));
        // a method that is never called: the watch expires after the settings' arthas.timeout (5000 ms)
        long start = System.currentTimeMillis();
        String expired = reply("{'watchCommand': {'classPattern': 'apmtest.DebugTarget', 'methodPattern': 'idle'}}");
        // 12000 ms is the 5000 ms timeout plus slack for the round trip.
        assertTrue(expired, expired.contains("\"expired\": true") && System.currentTimeMillis() - start < 12000);
    }

    /**
     * Types a request (the payload, quotes written as ') and waits for the next debugger reply.
     */
    private static String reply(String payload) throws Exception {
        // Swapping ' for " lets payloads be written without escapes; a value containing ' would be
        // changed too.
        server.type("20 {\"payload\": " + payload.replace('\'', '"') + "}");
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            String message = server.poll(1);
            // The first type 20 message after typing is taken as the reply, so requests must be
            // made one at a time.
            if (message != null && message.contains(" message type 20 ")) {
                return StandInServer.body(message);
            }
        }
        throw new AssertionError("no reply to " + payload);
    }
}

/**
 * The class that the debugger is pointed at: one live instance, two methods called all the time (one throws).
 */
class DebugTarget {

    private int calls;

    String work(int n) {
        calls++;
        return "work " + n;
    }

    void idle() {
    }

    void fail() {
        throw new IllegalStateException();
    }
}
