/*
 * Counts exceptions per url, method and exception type for the aggregator named exception. onStart
 * stores url and method in the context map, and onFinally reads them back. onFinally joins them
 * with the exception type into a three-part key, increments that key's counter and then clears the
 * map. harvest delegates to the superclass and, when auto-normalize is on, then discards all keyed
 * stats.
 */
package com.rendarel.apm.bootstrap.plugin.url.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.collector.api.PrimaryKey;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UrlExceptionAggregator extends MultiPrimaryKeyAggregator<UrlExceptionStats> {
    private static final Logger LOGGER = LogFactory.getLogger();

    static String tag_url = "url";
    static String tag_method = "method";
    static String tag_exception = "exception";

    @Override
    public String getName() {
        return UrlAggregatorEnum.exception.name();
    }
    
    @Override
    protected int primaryKeyLength() {
        // Matches the three tag names in primaryKey and the three parts of the PrimaryKey built in
        // onFinally.
        return 3;
    }

    @Override
    protected List<String> primaryKey() {
        return Arrays.asList(tag_url, tag_method, tag_exception);
    }

    @Override
    public List<MonitorDataRow> harvest() {
        List<MonitorDataRow> result = super.harvest();
        // The map is replaced only after super.harvest has built this cycle's rows, so those
        // counts are still reported and later calls start from an empty map.
        if (UrlStatsCollector.getAutoNormalize()) {
            // clear url map when auto normalize
            valueStats = new ConcurrentHashMap<PrimaryKey, UrlExceptionStats>(100);
        }
        return result;
    }

    public void onFinally(Boolean hasException, String exceptionType) {
        if (!isEnable) {  // 尽量少使用ThreadLocal
            return;   
        }
        Map<String, Object> map = getContextMap();
        // Counting happens only when an exception occurred and its type is known; any other call
        // just clears the context.
        if (hasException && exceptionType != null) {
            String url = (String)getContextValue(map, tag_url);
            String method = (String)getContextValue(map, tag_method);

            PrimaryKey pk = new PrimaryKey(url, method, exceptionType);
            UrlExceptionStats stat = getValue(pk);  // 注意不要使用get, 否者map有大小限制
            // A null stat means this exception goes uncounted, but the context is still cleared
            // below.
            if (stat != null) {
                stat.getExceptionCount().incrementAndGet();
            }
            
            // Clearing on every path keeps one request's url and method from leaking into the next
            // onFinally.
            map.clear();
            return;
        }
        map.clear();
    }
    
    public void onStart(String url, String method) {
        if (!isEnable) { // 尽量少使用ThreadLocal
            return;
        }
        Map<String, Object> map = getContextMap();
        map.put(tag_url, url);
        map.put(tag_method, method);
    }

    @Override
    protected Class<UrlExceptionStats> getValueType() {
        return UrlExceptionStats.class;
    }
}
