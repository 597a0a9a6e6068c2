/*
 * Each test adds an appender whose pattern prints the apm-traceid MDC value before the message,
 * logs an IllegalStateException inside a trace opened by logInTrace, checks that the log line
 * starts with that trace id, then waits in assertRow for matching Exception rows in the METRIC
 * messages the server receives. All tests share one StandInServer and consume its messages through
 * poll, so a message one test takes is gone for the others. The last test changes the server's
 * parameters and watches EVENT messages instead.
 */
package apmtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.OutputStreamAppender;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Errors logged inside a trace through log4j 1, commons-logging (over log4j 1), logback (slf4j) and
 * log4j2: the Exception collector's rows reach the stand-in access server, and the trace id reaches
 * the log through the MDC (log4j2: ThreadContext).
 */
public class ExceptionLogTest {

    /**
     * Outside a trace the MDC has no apm-traceid, so the line begins with an empty field and a
     * space.
     */
    private static final String PATTERN = "%X{apm-traceid} %m%n";

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer("{}");
        // the agent is connected once its metrics arrive
        while (!nextMetrics().contains("\"dataType\":\"METRIC\"")) {
            continue;
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void log4jErrors() throws Exception {
        // The appender is attached to this one logger only, so lines from the other tests' loggers
        // never reach this writer.
        StringWriter log = log4jAppender("apmtest.log4j");
        // the second exception's cause chain loops back to it
        IllegalStateException cycle = new IllegalStateException("log4j");
        // The cause's own cause is cycle, so walking getCause never ends on its own; the
        // log4j_FATAL row only arrives if the collector stops at the repeat.
        cycle.initCause(new RuntimeException("cause", cycle));
        // Both calls run in one trace, and the level tells their rows apart: error gives
        // log4j_error, FATAL gives log4j_FATAL.
        String traceId = logInTrace(() -> {
            Logger.getLogger("apmtest.log4j").error("log4j failed", new IllegalStateException("log4j"));
            Logger.getLogger("apmtest.log4j").log(Level.FATAL, "log4j failed", cycle);
        });
        assertTrue(log.toString(), log.toString().contains(traceId + " log4j failed"));
        assertRow("apmtest.log4j", traceId, "log4j_error", "log4j_FATAL");
    }

    @Test
    public void commonsLoggingErrors() throws Exception {
        // commons-logging runs over log4j 1 here, which is why the log4j appender receives its
        // line.
        StringWriter log = log4jAppender("apmtest.jcl");
        String traceId = logInTrace(() -> LogFactory.getLog("apmtest.jcl").error("jcl failed", new IllegalStateException("jcl")));
        assertTrue(log.toString(), log.toString().contains(traceId + " jcl failed"));
        assertRow("apmtest.jcl", traceId, "cl_log4j_error");
    }

    @Test
    public void logbackErrors() throws Exception {
        // This cast only holds when logback is slf4j's binding.
        LoggerContext context = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern(PATTERN);
        // The encoder and the appender are started before use, because logback does not write
        // through components that were never started.
        encoder.start();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        OutputStreamAppender<ILoggingEvent> appender = new OutputStreamAppender<ILoggingEvent>();
        appender.setContext(context);
        appender.setEncoder(encoder);
        appender.setOutputStream(log);
        appender.start();
        context.getLogger("apmtest.logback").addAppender(appender);
        String traceId = logInTrace(() -> org.slf4j.LoggerFactory.getLogger("apmtest.logback").error("logback failed", new IllegalStateException("logback")));
        assertTrue(log.toString(), log.toString().contains(traceId + " logback failed"));
        assertRow("apmtest.logback", traceId, "sl4j_logback_error");
    }

    @Test
    public void log4j2Errors() throws Exception {
        // The cast to the core LoggerContext needs log4j2's core implementation behind the API.
        org.apache.logging.log4j.core.LoggerContext context = (org.apache.logging.log4j.core.LoggerContext) LogManager.getContext(false);
        StringWriter log = new StringWriter();
        Appender appender = org.apache.logging.log4j.core.appender.WriterAppender.createAppender(
                org.apache.logging.log4j.core.layout.PatternLayout.newBuilder().withPattern("%X{apm-spanid} " + PATTERN).build(), null, log, "apmtest", false, true);
        appender.start();
        context.getLogger("apmtest.log4j2").addAppender(appender);
        String traceId = logInTrace(() -> LogManager.getLogger("apmtest.log4j2").error("log4j2 failed", new IllegalStateException("log4j2")));
        assertTrue(log.toString(), log.toString().contains(traceId + " log4j2 failed"));
        assertRow("apmtest.log4j2", traceId, "log4j2_ERROR");
        // outside a trace the line carries no ids
        LogManager.getLogger("apmtest.log4j2").error("log4j2 after");
        // After the trace both MDC fields are empty, so the line is two spaces and the message,
        // following the previous line's separator.
        assertTrue(log.toString(), log.toString().contains(System.lineSeparator() + "  log4j2 after"));
    }

    @Test
    public void withoutLogErrorASpanThatLogsAnErrorOnlyHasAnError() throws Exception {
        // The agent applies new parameters at some later point, so the loop below keeps logging
        // until a span shows the change.
        server.writeParameters("{\"Exception\": {\"logError\": false}}");
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            assertTrue("no span that only has an error", System.currentTimeMillis() < end);
            // Every round opens a fresh trace, since rounds that ran before the agent took up the
            // new parameters still report the old behaviour.
            logInTrace(() -> Logger.getLogger("apmtest.logError").error("log4j failed", new IllegalStateException("logError")));
            String message = server.poll(1);
            // the server's "parameters changed" line follows the message that it printed before
            if (message == null || !message.contains("\"dataType\":\"EVENT\"") || message.contains("parameters changed")) {
                continue;
            }
            for (JsonElement element : JsonParser.parseString(StandInServer.body(message)).getAsJsonArray()) {
                JsonObject span = element.getAsJsonObject();
                // with logError (true by default) such a span failed as well
                if (span.has("className") && "apmtest/ExceptionLogTest".equals(span.get("className").getAsString())
                        && span.get("hasError").getAsBoolean() && !span.get("spanError").getAsBoolean()) {
                    return;
                }
            }
        }
    }

    private static StringWriter log4jAppender(String logger) {
        StringWriter log = new StringWriter();
        Logger.getLogger(logger).addAppender(new WriterAppender(new PatternLayout(PATTERN), log));
        return log;
    }

    /**
     * The trace id is read before onFinally(200) ends the trace. Running onFinally in finally ends
     * the trace even if logging throws, so the thread does not carry it into the next test.
     */
    private static String logInTrace(Runnable log) {
        TraceCollector.onStart(new StartTraceRequest("apmtest/ExceptionLogTest", "log", null, null, null));
        try {
            log.run();
            return TraceCollector.getTraceId();
        } finally {
            TraceCollector.onFinally(200);
        }
    }

    /**
     * Waits for the "exception" rows of the logger and log types: one IllegalStateException each, its stack and the trace.
     */
    private static void assertRow(String className, String traceId, String... logTypes) throws InterruptedException {
        // Each log type is removed when its first matching row arrives, and the loop ends once
        // every type has been seen; repeated types collapse into one.
        Set<String> missing = new HashSet<String>(Arrays.asList(logTypes));
        long end = System.currentTimeMillis() + 60000;
        while (!missing.isEmpty()) {
            assertTrue("no rows " + missing, System.currentTimeMillis() < end);
            // Gson returns null for a missing member, so a METRIC message without Exception rows
            // reaches the null check below.
            JsonObject exception = JsonParser.parseString(StandInServer.body(nextMetrics())).getAsJsonObject()
                    .getAsJsonObject("metrics").getAsJsonObject("Exception");
            if (exception == null || !exception.has("exception")) {
                continue;
            }
            for (JsonElement element : exception.getAsJsonArray("exception")) {
                JsonObject row = element.getAsJsonObject();
                // remove returns true only the first time, so the checks run once per type and
                // later rows of that type are ignored.
                if (className.equals(row.get("className").getAsString()) && missing.remove(row.get("logType").getAsString())) {
                    assertEquals(row.toString(), IllegalStateException.class.getName(), row.get("exceptionType").getAsString());
                    assertEquals(row.toString(), 1, row.get("count").getAsInt());
                    // Strips the logger prefix: "apmtest.jcl" becomes "jcl", which is the
                    // exception's message, so the trace must show "IllegalStateException: jcl".
                    assertTrue(row.toString(), row.get("stackTrace").getAsString().contains("IllegalStateException: " + className.substring("apmtest.".length())));
                    assertEquals(row.toString(), traceId, row.get("errorTraceId").getAsString());
                }
            }
        }
    }

    /**
     * Skips every non-METRIC message; each poll waits up to 30, and a null result fails the test.
     */
    private static String nextMetrics() throws InterruptedException {
        while (true) {
            String message = server.poll(30);
            assertTrue("no metrics reached the server", message != null);
            if (message.contains("\"dataType\":\"METRIC\"")) {
                return message;
            }
        }
    }
}
