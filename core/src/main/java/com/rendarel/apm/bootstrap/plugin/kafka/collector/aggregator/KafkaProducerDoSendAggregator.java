/*
 * Times producer send calls per topic and feeds the timings into DefaultSectionStats held by the
 * MultiPrimaryKeyAggregator base, with the topic as the only key field. Callers wrap each send
 * with onStart, then onThrowable on error, then onFinally, all on the same thread, because the
 * start time passes between them through a ThreadLocal. Each hook returns at once while isEnable
 * is false.
 */
package com.rendarel.apm.bootstrap.plugin.kafka.collector.aggregator;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.collector.api.PrimaryKey;
import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;
import com.rendarel.apm.bootstrap.utils.ParameterParseUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KafkaProducerDoSendAggregator extends MultiPrimaryKeyAggregator<DefaultSectionStats> {

    /**
     * Carries the start value from onStart to onFinally on one thread; the next onStart overwrites
     * it, and nothing in this class clears it.
     */
    private ThreadLocal<Long> timeLocal = new ThreadLocal<Long>();

    @Override
    public String getName() {
        return "doSendMethod";
    }

    @Override
    protected int primaryKeyLength() {
        return 1;
    }

    @Override
    protected List<String> primaryKey() {
        return Arrays.asList("topic");
    }

    @Override
    protected Class<DefaultSectionStats> getValueType() {
        return DefaultSectionStats.class;
    }

    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
        return null;
    }

    @Override
    public void parseParameters(Map<String, String> parameters) {
        if (parameters == null) {
            parameters = new HashMap<String, String>();
        }
        // Bucket bounds come from the doSendMethodRange parameter; a missing value, or any array
        // without exactly five entries, falls back to 10, 100, 500, 1000, 10000.
        int[] range = ParameterParseUtil.getParameterValue(parameters, "doSendMethodRange", int[].class);
        if(range == null || range.length != 5){
            range = new int[]{10, 100, 500, 1000, 10000};
        }
        setRanges(range);
    }

    public void onStart(String topic) {
        if (!isEnable) {
            return;
        }
        PrimaryKey pk = new PrimaryKey(topic);
        DefaultSectionStats stats = getValue(pk);
        long startTime = stats.onStart();
        timeLocal.set(startTime);
    }

    public void onThrowable(String topic, Throwable th) {
        if (!isEnable) {
            return;
        }
        PrimaryKey pk = new PrimaryKey(topic);
        DefaultSectionStats stats = getValue(pk);
        if (stats != null) {
            stats.onThrowable(th);
        }
    }

    public void onFinally(String topic) {
        if (!isEnable) {
            return;
        }
        PrimaryKey pk = new PrimaryKey(topic);
        DefaultSectionStats stats = getValue(pk);
        long endTime = System.nanoTime();
        Long startTime = timeLocal.get();
        // With no earlier onStart on this thread, nothing is recorded. The end time is taken from
        // System.nanoTime(), so onStart's value must use the same scale: a start of 1000000 and an
        // end of 4500000 record 3500000.
        if (startTime != null) {
            long timeUsed = endTime - startTime;
            if (stats != null) {
                stats.onFinally(timeUsed);
            }
        }
    }

}
