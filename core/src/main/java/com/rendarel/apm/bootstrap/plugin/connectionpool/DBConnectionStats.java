/*
 * Per-data-source timing stats, inheriting all behaviour from DefaultSectionStats.
 */
package com.rendarel.apm.bootstrap.plugin.connectionpool;

import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;

public class DBConnectionStats extends DefaultSectionStats {

}
