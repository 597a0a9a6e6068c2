package com.rendarel.apm.bootstrap.plugin.common.url;

import com.rendarel.apm.bootstrap.sample.SampleConfig;

/**
 * The slow request threshold (milliseconds) and sampling rule of one url, read as JSON.
 */
public class UrlSlowRequestThreshold extends SampleConfig {

    /**
     * The key in UrlAggregator's per-url map. Entries with a null url are ignored there.
     */
    private String url;

    /**
     * Stays 0 when not given, so the aggregator's global threshold applies.
     */
    private int threshold;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return the threshold in milliseconds, 0 or less when not set
     */
    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }
}
