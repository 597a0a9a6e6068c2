/*
 * Keeps a process-wide list of up to ten subscription-directory objects for the topic aggregator
 * to query at harvest, plus a shared counter.
 */
package com.rendarel.apm.plugin.moquette.broker;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SubscriptionDirectoryHolder {
    private static AtomicInteger num = new AtomicInteger(0);
    private static CopyOnWriteArrayList<Object> holder = new CopyOnWriteArrayList<Object>();

    public static Integer acquireNum() {
        // Each call returns one more than the last, starting at 1.
        return num.incrementAndGet();
    }

    /**
     * Adds without checking for duplicates; once ten entries are held, further calls return false
     * and store nothing.
     */
    public static boolean register(Object directory) {
        if (holder.size() < 10) {
            holder.add(directory);
            return true;
        }
        return false;
    }

    public static CopyOnWriteArrayList<Object> getDirectoryList() {
        return holder;
    }
}
