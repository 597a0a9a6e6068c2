package com.rendarel.apm.bootstrap.plugin.common.url;

import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;

/**
 * Counts the responses of each status code, with the last url that got it.
 */
public class UrlStatusGroupAggregator extends SinglePrimaryKeyAggregator<StatusCodeStats> {

    @Override
    public String getName() {
        return "statusGroup";
    }

    @Override
    protected String primaryKey() {
        return "statusCode";
    }

    @Override
    protected Class<StatusCodeStats> getValueType() {
        return StatusCodeStats.class;
    }

    /**
     * @return the stats of code, never null (one that is not kept when no more codes are taken)
     */
    public StatusCodeStats onCode(int code) {
        // The key is the code's decimal text, so 404 is looked up as "404".
        StatusCodeStats stats = getValue(String.valueOf(code));
        return stats == null ? new StatusCodeStats() : stats;
    }
}
