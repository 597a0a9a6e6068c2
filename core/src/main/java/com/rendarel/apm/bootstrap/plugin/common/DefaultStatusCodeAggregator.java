/*
 * Counts responses by status code, keyed by the code's decimal string, and keeps the url of the
 * most recent response for each code.
 */
package com.rendarel.apm.bootstrap.plugin.common;

import com.rendarel.apm.bootstrap.collector.api.SinglePrimaryKeyAggregator;

/**
 * Counts the responses of each status code, with the last url or host that got it.
 */
public class DefaultStatusCodeAggregator extends SinglePrimaryKeyAggregator<DefaultStatusCodeStats> {

    @Override
    public String getName() {
        return "statusCode";
    }

    @Override
    protected String primaryKey() {
        return "statusCode";
    }

    @Override
    protected Class<DefaultStatusCodeStats> getValueType() {
        return DefaultStatusCodeStats.class;
    }

    public void onStatusCode(String url, int code) {
        if (!isEnable) {
            return;
        }
        // Code 404 becomes the key "404"; when getValue returns null the response is not counted.
        DefaultStatusCodeStats stats = getValue(String.valueOf(code));
        if (stats != null) {
            stats.getCount().incrementAndGet();
            // A plain set, so under concurrent responses whichever url is written last stays.
            stats.getUrl().set(url);
        }
    }
}
