/*
 * Lookups of a known string go through the concurrent map without a lock. A new string takes the
 * lock, is checked again, and gets the next id, which is also its slot in the array used for
 * reverse lookup.
 */
package com.rendarel.apm.bootstrap.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Gives each string a dense id below max; the same string keeps its id, and -1 means full.
 */
public class IntegerMap {

    private final Map<String, Integer> ids = new ConcurrentHashMap<String, Integer>();

    private final AtomicReferenceArray<String> resources;

    public IntegerMap(int max) {
        this.resources = new AtomicReferenceArray<String>(max);
    }

    public int registerResource(String resource) {
        Integer id = ids.get(resource);
        if (id != null) {
            return id;
        }
        synchronized (this) {
            id = ids.get(resource);
            if (id != null) {
                return id;
            }
            // Ids are handed out only under the lock and never removed, so the map size is the
            // next free slot: with "a" and "b" held, "c" gets 2.
            int next = ids.size();
            if (next >= resources.length()) {
                return -1;
            }
            // The array slot is written before the map entry, so a reader that has seen the id can
            // also find its string.
            resources.set(next, resource);
            ids.put(resource, next);
            return next;
        }
    }

    public String getResource(int id) {
        // Ids out of range, including the -1 for full, give null.
        return id < 0 || id >= resources.length() ? null : resources.get(id);
    }

    public int size() {
        return ids.size();
    }
}
