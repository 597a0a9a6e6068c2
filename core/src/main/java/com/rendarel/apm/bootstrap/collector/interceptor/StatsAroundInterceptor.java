package com.rendarel.apm.bootstrap.collector.interceptor;

/**
 * Statistics taken around a call: started, finished, failed.
 */
public interface StatsAroundInterceptor {

    long onStart();

    boolean onFinally(long elapsedNanos);

    void onThrowable(Throwable t);
}
