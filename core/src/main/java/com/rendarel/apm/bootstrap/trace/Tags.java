package com.rendarel.apm.bootstrap.trace;

/**
 * Tag names that the core's own code sets.
 */
public enum Tags {
    asyncTimeUsed
}
