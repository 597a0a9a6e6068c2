/*
 * Implements the agent's Interceptor callbacks and records what it sees. onStart, onError and
 * onFinally each append one line to CALLS, made of the phase, class.method and a detail, and
 * append the target to TARGETS. onStart can also change arguments or the target's attribute, and
 * its returned array is the argument replacement it hands back to the agent.
 */
package apmtest;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Records each call; replaces greet's arguments when asked to, and stores the constructor's
 * argument in the attribute slot from onStart, as plug-ins do.
 */
public class RecordingInterceptor implements Interceptor {

    /**
     * Each construction adds one, so a test can read how many interceptors the agent has made.
     */
    static final AtomicInteger INSTANCES = new AtomicInteger();

    /**
     * Synchronized lists, because woven methods may run on any thread.
     */
    static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    static final List<Object> TARGETS = Collections.synchronizedList(new ArrayList<Object>());

    public RecordingInterceptor() {
        INSTANCES.incrementAndGet();
    }

    @Override
    public Object[] onStart(Object target, Object[] args, String className, String methodName) {
        record("start", target, className, methodName, Arrays.toString(args));
        // "<init>" is the JVM's name for a constructor. The target must implement TransformAccess
        // and the call must have at least one argument, or this cast or index throws.
        if ("<init>".equals(methodName)) {
            ((TransformAccess) target).setLopsAttribute(args[0]);
        }
        // Only greet called with "replace-me" gets a new argument array, here two elements:
        // "replaced" and 3.
        if ("greet".equals(methodName) && "replace-me".equals(args[0])) {
            return new Object[]{"replaced", 3};
        }
        // Returned for every other call.
        return new Object[0];
    }

    @Override
    public void onError(Object target, Object[] args, Throwable t, String className, String methodName) {
        record("error", target, className, methodName, String.valueOf(t));
    }

    @Override
    public void onFinally(Object target, Object[] args, Object result, String className, String methodName) {
        record("finally", target, className, methodName, Arrays.toString(args) + "=" + result);
    }

    /**
     * Each record adds one entry to CALLS and one to TARGETS.
     */
    private static void record(String phase, Object target, String className, String methodName, String detail) {
        CALLS.add(phase + " " + className + "." + methodName + " " + detail);
        TARGETS.add(target);
    }
}
