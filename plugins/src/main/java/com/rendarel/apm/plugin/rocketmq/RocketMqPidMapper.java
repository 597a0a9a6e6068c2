/*
 * Maps each reformatted client id to the pids registered under it and reports them as one
 * comma-joined string. All callers share one static concurrent map, and both the number of ids and
 * the pids per id are capped at 20.
 */
package com.rendarel.apm.plugin.rocketmq;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RocketMqPidMapper {

    private static final ConcurrentHashMap<String, Set<String>> map = new ConcurrentHashMap();

    private static final int CLIENT_ID_LIMIT = 20;
    private static final int PID_LIMIT = 20;

    public static void register(String reformatClientId, String pid) {
        // The id cap is checked first, so once 20 ids exist even a new pid for a known id is
        // dropped.
        if (map.size() >= CLIENT_ID_LIMIT) {
            return;
        }
        if (map.containsKey(reformatClientId)) {
            Set<String> set = map.get(reformatClientId);
            if (set.size() < PID_LIMIT) {
                set.add(pid);
            }
        } else {
            Set<String> set = Collections.synchronizedSet(new HashSet<String>());
            set.add(pid);
            map.put(reformatClientId, set);
        }
    }

    public static void unregister(String reformatClientId, String pid) {
        Set<String> set = map.get(reformatClientId);
        if (set != null) {
            // Removing the last pid leaves an empty set in place, which still counts toward the
            // 20-id cap.
            set.remove(pid);
        }
    }

    public static String getPid(String reformatClientId) {
        if (reformatClientId == null) {
            return null;
        }
        Set<String> set = map.get(reformatClientId);
        if (set == null) {
            return null;
        }
        // Pids a and b give "a,b" in set iteration order; an id whose pids were all removed gives
        // an empty string, not null.
        StringBuilder sb = new StringBuilder();
        for (String pid : set) {
            if (sb.length() == 0) {
                sb.append(pid);
            } else {
                sb.append(",").append(pid);
            }
        }
        return sb.toString();
    }
}
