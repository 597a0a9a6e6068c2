package com.rendarel.apm.bootstrap.transaction;

import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.collector.api.MultiPrimaryKeyAggregator;
import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Transaction tracking. The transactions a request belongs to are kept per thread, as a list of
 * names: those of the caller (header TXNANE_ID, names joined with ",") or, at an entry point, one
 * started from the http method and url. Each call between two parties (source, target) is
 * counted once per transaction, in the "transaction" model of the collector "Transaction".
 */
public final class TransactionCollector {

    public static final String COLLECTOR_NAME = "Transaction";

    /**
     * Null means the thread belongs to no transaction.
     */
    private static final ThreadLocal<List<String>> TX_NAME = new ThreadLocal<List<String>>();

    private static final TransactionStatsCollector COLLECTOR = new TransactionStatsCollector();

    private static final TransactionAggregator AGGREGATOR = new TransactionAggregator();

    static {
        // This runs once, when the class loads, so the aggregator is registered before any collect
        // call.
        COLLECTOR.addModelAggregator(AGGREGATOR);
        COLLECTOR.register();
    }

    private TransactionCollector() {
    }

    /**
     * @return the transactions of this thread, or null
     */
    public static List<String> getTxName() {
        return TX_NAME.get();
    }

    /**
     * Gives this thread the transactions of another (null: none).
     */
    public static void setTxName(List<String> txName) {
        TX_NAME.set(txName);
    }

    public static void clear() {
        TX_NAME.remove();
    }

    /**
     * At the start of a request, when transactions are enabled: takes the caller's transactions
     * from txHeader or, without them, starts one named after method and targetUrl (none when
     * targetUrl is null).
     */
    public static void generateTxList(String txHeader, String targetUrl, String method) {
        if (!AgentConfigManager.isTxEnable()) {
            return;
        }
        List<String> txNames = new ArrayList<String>();
        if (!StringUtils.isBlank(txHeader)) {
            // Blank names are dropped and the rest trimmed: "a, ,b " gives [a, b].
            for (String name : txHeader.split(",")) {
                if (!StringUtils.isBlank(name)) {
                    txNames.add(name.trim());
                }
            }
        }
        if (txNames.isEmpty() && targetUrl != null) {
            // For example, method "GET" and url "/orders" give "GET /orders".
            txNames.add(StringUtils.isBlank(method) ? targetUrl : method + " " + targetUrl);
        }
        // An empty list is stored as null, so collect skips the thread.
        TX_NAME.set(txNames.isEmpty() ? null : txNames);
    }

    /**
     * Counts one call from source to target, measured by the collector collectorName, in each of
     * the transactions txNames.
     */
    public static void collect(long elapsedNanos, boolean hasError, String source, String target,
            List<String> txNames, String collectorName) {
        // Nothing is counted unless both the collector and the model are enabled.
        if (txNames == null || txNames.isEmpty() || !COLLECTOR.isEnable() || !AGGREGATOR.isEnable()) {
            return;
        }
        for (String txName : txNames) {
            TransactionStats stats = AGGREGATOR.getValue(txName, source, target, collectorName);
            // A call with no stats object is not counted.
            if (stats != null) {
                stats.onCall(elapsedNanos, hasError);
            }
        }
    }

    /**
     * The calls of one transaction between two parties.
     */
    public static class TransactionStats extends DefaultSectionStats {

        void onCall(long elapsedNanos, boolean hasError) {
            if (hasError) {
                onError();
            }
            onFinallyNoRunningCount(elapsedNanos);
        }
    }

    private static final class TransactionAggregator extends MultiPrimaryKeyAggregator<TransactionStats> {

        @Override
        public String getName() {
            return "transaction";
        }

        @Override
        protected List<String> primaryKey() {
            // The key order here must match the argument order of getValue in collect.
            return Arrays.asList("txName", "source", "target", "collectorName");
        }

        @Override
        protected int primaryKeyLength() {
            // This must equal the number of names in primaryKey.
            return 4;
        }

        @Override
        protected Class<TransactionStats> getValueType() {
            return TransactionStats.class;
        }
    }

    private static final class TransactionStatsCollector extends Collector {

        @Override
        public String getCollectorName() {
            return COLLECTOR_NAME;
        }

        @Override
        public void parseParameter(Map<String, String> parameters) {
        }
    }
}
