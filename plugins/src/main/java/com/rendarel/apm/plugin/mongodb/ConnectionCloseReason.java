/*
 * Lists the possible causes of a pooled connection closing.
 */
package com.rendarel.apm.plugin.mongodb;

public enum ConnectionCloseReason {
    UNKNOWN, STALE, MAX_IDLE_TIME_EXCEEDED, MAX_LIFE_TIME_EXCEEDED, ERROR, POOL_CLOSED
}
