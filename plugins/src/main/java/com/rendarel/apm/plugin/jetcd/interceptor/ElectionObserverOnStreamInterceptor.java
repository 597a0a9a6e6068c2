/*
 * Traces each election observer stream callback as its own span. onStart takes the listener from
 * the intercepted object's first injected field and builds a source "listenerClass#method". It
 * counts an observe start, saves any span already current on the thread, and starts a new span
 * filtered by JetcdElectionObserveSampleFilter. A LeaderResponse argument is parsed into tags,
 * while a Throwable argument, like onError, is reported and sets HAS_ERROR_LOCAL. onFinally turns
 * that flag into status 200 or 500, ends the span, restores the saved span and clears both
 * thread-locals.
 */
package com.rendarel.apm.plugin.jetcd.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.jetcd.JetcdContext;
import com.rendarel.apm.plugin.jetcd.collector.JetcdCollector;

import io.etcd.jetcd.Election;
import io.etcd.jetcd.api.LeaderResponse;

public class ElectionObserverOnStreamInterceptor implements Interceptor {
  @Override
  public Object[] onStart(Object object, Object[] args,
                          String className, String methodName) {
    try {
      if (JetcdCollector.INSTANCE.isEnable()) {
        Election.Listener listener = (Election.Listener)((AttributeAccess)object).getLopsFileds()[0];
        // For example, listener class a.B and method onNext give the source a.B#onNext, used for
        // counting, the span source and sampling.
        String url = listener.getClass().getName() + "#" + methodName;
        JetcdCollector.onElectionObserveStart(url);
        // Saved so the caller's span can be put back after this callback's span has ended in
        // onFinally.
        SpanEvent preSpanEvent = TraceCollector.getSpanEvent();
        if (preSpanEvent != null) {
          JetcdContext.SAVED_SPANEVENT_LOCAL.set(preSpanEvent);
        }
        StartTraceRequest startTraceRequest = new StartTraceRequest(className,
            methodName, null, null, null);
        startTraceRequest.setRealSource(url);
        startTraceRequest.setSource(url);
        startTraceRequest.setKind("Jetcd");
        // Sampling is decided per source by the election observe aggregator's configuration.
        startTraceRequest.setSampleFilter(new JetcdElectionObserveSampleFilter());
        SpanEvent spanEvent = TraceCollector.onStart(startTraceRequest);
        // Any other argument starts the span with neither tags nor error.
        if (args.length >= 1 && args[0] instanceof LeaderResponse) {
          ResponseProcessHelper.parseElectionResponseAndAddTag(args[0], spanEvent);
        } else if (args.length >= 1 && args[0] instanceof Throwable) {
          TraceCollector.onError((Throwable)args[0]);
          JetcdCollector.onException((Throwable)args[0]);
          // The flag carries the failure to onFinally on the same thread.
          JetcdContext.HAS_ERROR_LOCAL.set(Boolean.TRUE);
        }
      }
    } catch (Exception electionObserverOnStreamException) {
      LogFactory.getLogger().log(Level.SEVERE, "", electionObserverOnStreamException);
    }
    return new Object[0];
  }

  @Override
  public void onError(Object object, Object[] args,
                      Throwable e, String className, String methodName) {
    try {
      if (JetcdCollector.INSTANCE.isEnable()) {
        TraceCollector.onError(e);
        JetcdCollector.onException(e);
        JetcdContext.HAS_ERROR_LOCAL.set(Boolean.TRUE);
      }
    } catch (Exception electionObserverOnStreamException) {
      LogFactory.getLogger().log(Level.SEVERE, "", electionObserverOnStreamException);
    }
  }

  @Override
  public void onFinally(Object object, Object[] args,
                        Object result, String className, String methodName) {
    try {
      if (JetcdCollector.INSTANCE.isEnable()) {
        // An unset flag counts as success, so only an explicit TRUE from onStart or onError marks
        // a failure.
        boolean isSuccess = !Boolean.TRUE.equals(JetcdContext.HAS_ERROR_LOCAL.get());
        SpanEvent spanEvent = TraceCollector.getSpanEvent();
        if (!isSuccess) {
          JetcdCollector.onElectionObserveError(
              spanEvent == null ? null : spanEvent.getTraceId());
        }
        JetcdCollector.onElectionObserveFinally();
        // Status is 200 on success and 500 after any reported error.
        TraceCollector.onFinally(isSuccess ? 200 : 500);
        // Restores the span that was current before onStart, if there was one, so the caller's
        // trace continues.
        if (JetcdContext.SAVED_SPANEVENT_LOCAL.get() != null) {
          TraceCollector.setSpanEvent(JetcdContext.SAVED_SPANEVENT_LOCAL.get());
        }
        JetcdContext.SAVED_SPANEVENT_LOCAL.remove();
        JetcdContext.HAS_ERROR_LOCAL.remove();
      }
    } catch (Exception electionObserverOnStreamException) {
      LogFactory.getLogger().log(Level.SEVERE, "", electionObserverOnStreamException);
    }
  }
}
