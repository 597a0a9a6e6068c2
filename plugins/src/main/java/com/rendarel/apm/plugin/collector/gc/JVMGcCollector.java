/*
 * Collects garbage-collection data through two aggregators held by one singleton collector. The
 * static initializer attaches both aggregators, registers the collector and only then starts the
 * GC notification listener, so notifications arrive after the aggregators are in place. Each
 * notification calls onCount, which passes it to the detail aggregator only while both the
 * collector and that aggregator are enabled. At harvest, the detail aggregator hands over the
 * longest collection seen and resets.
 */
package com.rendarel.apm.plugin.collector.gc;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.NonePrimaryKeyAggregator;

import com.sun.management.GarbageCollectionNotificationInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Garbage collections: counts and times sampled at each harvest, and the collections that the GC
 * notifications report, of which the longest of each period is kept. Created by the agent's start.
 */
public class JVMGcCollector extends Collector {

    public static final JVMGcCollector INSTANCE = new JVMGcCollector();

    private static final JVMGcAggregator JVM_GC_AGGREGATOR = new JVMGcAggregator();

    private static final GcDetailAggregator GC_DETAIL_AGGREGATOR = new GcDetailAggregator();

    @Override
    public String getCollectorName() {
        return "GC";
    }

    @Override
    public void parseParameter(Map<String, String> parameters) {
    }

    /**
     * Called by GCMbeanNotification for each collection.
     */
    public static void onCount(GarbageCollectionNotificationInfo info, String detail, long durationMs) {
        if (INSTANCE.isEnable() && GC_DETAIL_AGGREGATOR.isEnable()) {
            GC_DETAIL_AGGREGATOR.onCount(info, detail, durationMs);
        }
    }

    static {
        INSTANCE.addModelAggregator(JVM_GC_AGGREGATOR);
        INSTANCE.addModelAggregator(GC_DETAIL_AGGREGATOR);
        INSTANCE.register();
        GCMbeanNotification.init();
    }

    /**
     * The number of notified collections of the period, and the longest one.
     */
    static final class GcDetailAggregator extends NonePrimaryKeyAggregator {

        private final AtomicLong count = new AtomicLong();

        private MonitorDataRow longest;

        /**
         * Synchronized with constructItemRow so the count and the longest row are handed over and
         * reset together. Example: collections of 12 ms, then 40 ms, then 30 ms leave a count of 3
         * and the 40 ms row as longest.
         */
        synchronized void onCount(GarbageCollectionNotificationInfo info, String detail, long durationMs) {
            count.incrementAndGet();
            // The strict less-than keeps the earlier row when two collections have the same
            // duration.
            if (longest == null || (Long) longest.get("duration") < durationMs) {
                longest = new MonitorDataRow().add("gcName", info.getGcName()).add("gcAction", info.getGcAction())
                        .add("gcCause", info.getGcCause()).add("duration", durationMs).add("detail", detail);
            }
        }

        @Override
        public String getName() {
            return JVMGcAggregatorEnum.gcDetail.name();
        }

        @Override
        public synchronized MonitorDataRow constructItemRow() {
            if (longest == null) {
                return null;
            }
            // The period's count is added to the longest row itself and zeroed. Because onCount
            // always sets longest when it is null, a period with no notifications returns null
            // with the count still at zero.
            MonitorDataRow row = longest.add("count", count.getAndSet(0));
            longest = null;
            return row;
        }

        @Override
        public List<MonitorDataRow> getAllStatus() {
            return null;
        }
    }
}
