package com.rendarel.apm.plugin.obsclient.stats;

import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;

/**
 * The calls of one url with one method: their count, errors, times and time ranges.
 */
public class ObsClientStats extends DefaultSectionStats {
}
