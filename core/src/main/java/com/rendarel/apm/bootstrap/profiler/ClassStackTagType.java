/*
 * Kinds of call-stack tag; ProfilerService tags request handling with API.
 */
package com.rendarel.apm.bootstrap.profiler;

public enum ClassStackTagType {
  API,
}
