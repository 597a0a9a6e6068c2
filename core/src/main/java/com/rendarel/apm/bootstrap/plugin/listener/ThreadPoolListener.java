package com.rendarel.apm.bootstrap.plugin.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.plugin.interceptor.AsyncInterceptor;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Hands the trace to the task of ThreadPoolExecutor.execute and ScheduledThreadPoolExecutor.schedule
 * (AsyncInterceptor replaces args[0]); a worker thread that the pool starts inside them takes no trace.
 * AbstractExecutorService.submit wraps a Runnable or Callable into a FutureTask and passes that to
 * execute, so both arrive here; the scheduled pool's execute and submit go through schedule, where a
 * Callable runs without the trace. submit itself is not hooked: AsyncProxyCreate keeps no proxy for a
 * task that is not a Runnable, and AsyncInterceptor's guard would then skip the execute below it.
 */
public class ThreadPoolListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        // Internal slash names. The scheduled pool is listed on its own because its execute and
        // submit go through schedule.
        return new HashSet<String>(Arrays.asList("java/util/concurrent/ThreadPoolExecutor",
                "java/util/concurrent/ScheduledThreadPoolExecutor"));
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        // execute is limited to its single-Runnable overload. schedule gets no parameter list, so
        // its Runnable and Callable overloads both reach AsyncInterceptor.
        return Arrays.asList(new TransformerMethod("execute",
                Collections.singletonList("java.lang.Runnable"), AsyncInterceptor.class.getName()),
                new TransformerMethod("schedule", null, AsyncInterceptor.class.getName()));
    }
}
