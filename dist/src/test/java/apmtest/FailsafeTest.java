package apmtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.jodah.failsafe.AsyncExecution;
import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.junit.Test;

/**
 * Failsafe 2.4.4's async executions, as jetcd 0.5 runs its requests through them: each attempt runs on
 * the executor's thread, in the caller's trace, and opens a span there that the AsyncExecution's
 * attribute (the Failsafe plug-in) hands to the thread that completes the attempt, which ends it. The first attempt
 * fails and is retried.
 */
public class FailsafeTest {

    @Test
    public void asyncExecutionCarriesTheTrace() throws Exception {
        JdbcJob job = new JdbcJob("{}");
        // One thread, so every attempt runs on the same executor thread, not the caller's.
        ExecutorService pool = Executors.newFixedThreadPool(1);
        try {
            // Carries the trace id out of the lambda.
            String[] traceId = new String[1];
            JdbcJob.traced("failsafe", () -> {
                traceId[0] = TraceCollector.getTraceId();
                // withMaxRetries(1) gives two attempts: the first fails and the second completes.
                // That is two Failsafe spans in one trace.
                return Failsafe.with(new RetryPolicy<String>().withMaxRetries(1)).with(pool)
                        .getAsyncExecution(execution -> attempt(execution)).get(30, TimeUnit.SECONDS);
            });
            // Waits until both spans of this trace have arrived.
            job.await(j -> j.events.stream().filter(e -> "Failsafe".equals(e.get("kind").getAsString())
                    && traceId[0].equals(e.get("traceId").getAsString())).count() == 2);
            assertEquals(job.events.toString(), 2, job.spans("Failsafe"));
        } finally {
            pool.shutdown();
            job.stop();
        }
    }

    private static void attempt(AsyncExecution execution) {
        assertTrue("no trace on the executor's thread", TraceCollector.getSpanEvent() != null);
        // The span is opened on the executor's thread and kept in the execution's attribute map
        // under "spanEvent". The completing thread reads it back from there.
        TransformAccessUtils.saveToLopsAttributeMap(execution, "spanEvent", TraceCollector.onStart("apmtest/FailsafeTest", "attempt", "Failsafe"));
        TraceCollector.onFinally(false);
        new Thread(() -> {
            // Ended on a new thread before retryOn or complete, so the span is over before the
            // next attempt opens another.
            TraceCollector.onFinallySpanEvent((SpanEvent) TransformAccessUtils.getFromLopsAttributeMap(execution, "spanEvent"));
            if (execution.isFirstAttempt()) {
                execution.retryOn(new IllegalStateException("unavailable"));
            } else {
                execution.complete("done");
            }
        }).start();
    }
}
