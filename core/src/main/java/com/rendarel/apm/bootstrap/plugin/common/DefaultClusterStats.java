package com.rendarel.apm.bootstrap.plugin.common;

/**
 * The statistics of the calls to or from one cluster.
 */
public class DefaultClusterStats extends DefaultStats {
}
