/*
 * Kinds of etcd client service; JetcdContext.SERVICE_TYPE_LOCAL holds one per thread.
 */
package com.rendarel.apm.plugin.jetcd;

public enum JetcdServiceType {
    KV, LEASE, LOCK, ELECTION, WATCH, OTHERS;
}
