package com.rendarel.apm.bootstrap.plugin.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.plugin.interceptor.AsyncInterceptor;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Hands the trace to the task of ThreadPoolExecutor.execute (AsyncInterceptor replaces args[0]).
 * AbstractExecutorService.submit wraps a Runnable or Callable into a FutureTask and passes that to
 * execute, so both arrive here. submit itself is not hooked: AsyncProxyCreate keeps no proxy for a
 * task that is not a Runnable, and AsyncInterceptor's guard would then skip the execute below it.
 */
public class ThreadPoolListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        return Collections.singleton("java/util/concurrent/ThreadPoolExecutor");
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        return Collections.singletonList(new TransformerMethod("execute",
                Collections.singletonList("java.lang.Runnable"), AsyncInterceptor.class.getName()));
    }
}
