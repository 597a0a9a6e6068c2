package com.rendarel.apm.bootstrap.trace;

/**
 * Decides whether a new trace of an entry point is recorded.
 */
public interface SampleFilter {

    boolean sample(String source, String httpMethod);
}
