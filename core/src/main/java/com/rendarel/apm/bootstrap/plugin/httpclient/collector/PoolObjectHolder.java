/*
 * Process-wide holder that hands out increasing integers starting at 1 and adds an object only
 * while the copy-on-write list holds fewer than ten; callers read the list directly.
 */
package com.rendarel.apm.bootstrap.plugin.httpclient.collector;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class PoolObjectHolder {
    private static AtomicInteger seq = new AtomicInteger(0);
    private static CopyOnWriteArrayList<Object> poolHolder = new CopyOnWriteArrayList<Object>();

    public static Integer acquireSequence() {
        return seq.incrementAndGet();
    }

    public static void register(Object o) {
        if (poolHolder.size() < 10) {
            poolHolder.add(o);
        }
    }

    public static CopyOnWriteArrayList<Object> getPoolList() {
        return poolHolder;
    }
}
