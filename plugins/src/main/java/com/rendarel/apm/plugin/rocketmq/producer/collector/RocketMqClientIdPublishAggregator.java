/*
 * Tracks publishes per client id and group, and also reports each finished publish to
 * TransactionCollector with its elapsed time and error flag. After a harvest it folds all
 * collected rows into one "total" row. onStart must run on the thread that later calls onFinally,
 * because the two meet only through the inherited thread-locals.
 */
package com.rendarel.apm.plugin.rocketmq.producer.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.config.IdentityConfigManager;
import com.rendarel.apm.bootstrap.transaction.TransactionCollector;
import com.rendarel.apm.plugin.rocketmq.RocketMqContext;
import com.rendarel.apm.plugin.rocketmq.RocketMqUtils;
import com.rendarel.apm.plugin.rocketmq.producer.stats.RocketMqPublishStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RocketMqClientIdPublishAggregator extends RocketMqBasicPublishAggregator {
    public void onStart(final String clientId, final String group) {

        if (!isEnable) {
            return;
        }

        final RocketMqPublishStats stats = getValue(clientId, group);
        stats.setClientId(clientId);
        long startTime = stats.onStart();
        statsLocal.set(stats);
        startTimeLocal.set(startTime);
    }

    @Override
    public void onFinally() {
        if (!isEnable) {
            return;
        }

        RocketMqPublishStats stats = statsLocal.get();
        final Long startTime = startTimeLocal.get();

        if (stats != null && startTime != null) {
            final long timeUsed = System.nanoTime() - startTime;
            // onError sets this flag only when a stats object was bound; without it, the publish
            // is reported as successful.
            Boolean hasError = errorLocal.get();
            if (hasError == null) {
                hasError = Boolean.FALSE;
            }

            // The name server comes from a RocketMqContext thread-local; when it is unset, the
            // transaction is labelled "RocketMq:unknown".
            String nameServer = RocketMqContext.NAMESERVER_LOCAL.get();
            if (nameServer == null) {
                nameServer = "unknown";
            }
            TransactionCollector.collect(timeUsed, hasError, String
                            .valueOf(IdentityConfigManager.getEnvId()),
                    "RocketMq:" + nameServer, TransactionCollector.getTxName(),
                    "RocketMqProducer");
        }

        // The parent call must come last because it clears the start, stats and error
        // thread-locals this method just read; calling it first would leave nothing to report.
        super.onFinally();
    }

    /**
     * Sums invokeCount, publishedMsgCount, publishedBytes, errorCount and totalTime over every
     * collected row into a single row under the key "total". A null or empty list still yields
     * that row, with all five values zero. Example: rows with invokeCount 3 and 5 and totalTime 40
     * and 60 give invokeCount 8 and totalTime 100.
     */
    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
        Map<String, List<MonitorDataRow>> res = new HashMap<>();
        List<MonitorDataRow> totalRowList = new ArrayList<>();
        long totalInvokeCount = 0;
        long totalPublishedMsgCount = 0;
        long totalPublishedBytes = 0;
        long totalErrorCount = 0;
        long totalTotalTime = 0;
        if (collected != null && !collected.isEmpty()) {
            for (MonitorDataRow row : collected) {
                long invokeCount = RocketMqUtils.getLongValElseZero(row, "invokeCount");
                long publishedMsgCount = RocketMqUtils.getLongValElseZero(row, "publishedMsgCount");
                long publishedBytes = RocketMqUtils.getLongValElseZero(row, "publishedBytes");
                long errorCount = RocketMqUtils.getLongValElseZero(row, "errorCount");
                long totalTime = RocketMqUtils.getLongValElseZero(row, "totalTime");
                totalInvokeCount += invokeCount;
                totalPublishedMsgCount += publishedMsgCount;
                totalPublishedBytes += publishedBytes;
                totalErrorCount += errorCount;
                totalTotalTime += totalTime;
            }
        }
        MonitorDataRow totalRow = new MonitorDataRow();
        totalRow.put("invokeCount", totalInvokeCount);
        totalRow.put("publishedMsgCount", totalPublishedMsgCount);
        totalRow.put("publishedBytes", totalPublishedBytes);
        totalRow.put("errorCount", totalErrorCount);
        totalRow.put("totalTime", totalTotalTime);
        totalRowList.add(totalRow);
        res.put("total", totalRowList);

        return res;
    }

    /**
     * Two key parts, matching getValue(clientId, group) in onStart and the names in primaryKey.
     */
    @Override
    protected int primaryKeyLength() {
        return 2;
    }

    @Override
    protected List<String> primaryKey() {
        return Arrays.asList("clientId", "group");
    }

    @Override
    protected Class<RocketMqPublishStats> getValueType() {
        return RocketMqPublishStats.class;
    }

    @Override
    public String getName() {
        return "clientIdPublish";
    }
}
