package apmtest;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * A task class of the application: it implements Runnable, so the agent gives it a TransformAccess
 * slot and hooks its run().
 */
public class AsyncMethodTask implements Runnable {

    private final AsyncMethodApp app;

    private final String mode;

    /**
     * Completed by run on the worker thread and read by result() on the caller's; a task that
     * never runs makes result() throw after 10 seconds.
     */
    private final CompletableFuture<String> result = new CompletableFuture<String>();

    public AsyncMethodTask(AsyncMethodApp app, String mode) {
        this.app = app;
        this.mode = mode;
    }

    @Override
    public void run() {
        result.complete(app.work(mode));
    }

    public String result() throws Exception {
        return result.get(10, TimeUnit.SECONDS);
    }
}
