package apmtest;

import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The application of AsyncTraceTest. The JavaMethod patterns that the test hands out name entry and
 * work; entry runs work on another thread, as the mode says.
 */
public class AsyncMethodApp {

    /**
     * Runs entry in a trace of its own, started as an entry plug-in would start it.
     *
     * @return the trace id
     */
    public static String job(ExecutorService pool, String mode) throws Exception {
        StartTraceRequest request = new StartTraceRequest("apmtest/AsyncMethodApp", "job", null, null, null);
        request.setKind("JOB");
        request.setSource("/job/" + mode);
        // With no trace id or span id a new trace starts, and this event becomes its root.
        SpanEvent root = TraceCollector.onStart(request);
        try {
            new AsyncMethodApp().entry(pool, mode);
        } finally {
            // The root ends even if entry throws, so this thread holds no span afterwards.
            TraceCollector.onFinally();
        }
        return root.getTraceId();
    }

    public String entry(ExecutorService pool, final String mode) throws Exception {
        if ("callable".equals(mode)) {
            // Callable mode waits on the future, so work finishes before the root ends.
            return pool.submit(() -> work(mode)).get();
        }
        AsyncMethodTask task = new AsyncMethodTask(this, mode);
        if ("runnable".equals(mode)) {
            pool.execute(task);
        } else if ("scheduled".equals(mode)) {
            ((ScheduledExecutorService) pool).schedule(task, 1, TimeUnit.MILLISECONDS);
        } else {
            // Any mode not named above runs on a plain new thread.
            new Thread(task).start();
        }
        return task.result();
    }

    public String work(String mode) {
        return mode + " on " + Thread.currentThread().getName();
    }
}
