package com.rendarel.apm.plugin.jetcd.stats;

import com.rendarel.apm.bootstrap.plugin.common.DefaultServerNodeStats;

/**
 * The calls of one etcd request, watcher, lease keep-alive or election observer: their count,
 * errors, times and time ranges, with one slow and one error trace id a period.
 */
public class JetcdStats extends DefaultServerNodeStats {
}
