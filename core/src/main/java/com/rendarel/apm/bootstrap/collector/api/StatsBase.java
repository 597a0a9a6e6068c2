package com.rendarel.apm.bootstrap.collector.api;

/**
 * The statistics of one key.
 */
public interface StatsBase {

    /**
     * @return what changed since the last harvest, null when nothing did
     */
    MonitorDataRow harvest();

    /**
     * @return the cumulative state
     */
    MonitorDataRow getStatus();
}
