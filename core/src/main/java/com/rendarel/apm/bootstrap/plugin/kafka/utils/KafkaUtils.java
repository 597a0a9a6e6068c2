/*
 * Null-tolerant helpers for merging monitor data rows: a missing Double counts as 0.0 in sums,
 * maxima and averages, and appendSeqId collects ids as a comma-joined "seqIds" entry.
 */
package com.rendarel.apm.bootstrap.plugin.kafka.utils;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;

import java.math.BigDecimal;

/**
 * 插件用工具类
 */

public final class KafkaUtils {

    public static Double getRowValOrZero(MonitorDataRow row, String key) {
        // The stored value must be a Double or null; any other type throws ClassCastException.
        Double value = (Double) row.get(key);
        if (value == null) {
            value = 0.0d;
        }
        return value;
    }

    public static Double getSum(Double val1, Double val2) {
        if (val1 == null) {
            val1 = 0.0;
        }

        if (val2 == null) {
            val2 = 0.0;
        }

        return val1 + val2;
    }

    public static Double getMax(Double val1, Double val2) {
        if (val1 == null) {
            val1 = 0.0;
        }

        if (val2 == null) {
            val2 = 0.0;
        }
        return Math.max(val1, val2);
    }

    public static Double getRoughAvg(Double val1, Double val2) {
        if (val1 == null) {
            val1 = 0.0;
        }

        if (val2 == null) {
            val2 = 0.0;
        }

        double res;
        // A zero side counts as absent, so the other value is returned unhalved: 0 and 4 give 4,
        // while 3 and 4 give 3.5.
        if (val1 == 0 || val2 == 0) {
            res = val1 + val2;
        } else {
            res = (val1 + val2) / 2;
        }

        // Going through String.valueOf keeps the short decimal form, so 1.005 rounds half-up to
        // 1.01.
        BigDecimal truncatedRes = new BigDecimal(String.valueOf(res));
        return truncatedRes.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public static void appendSeqId(MonitorDataRow row, String seqId) {
        String seqIds = (String) row.get("seqIds");
        if (seqIds == null) {
            seqIds = seqId;
        } else {
            seqIds = seqIds + "," + seqId;
        }
        row.put("seqIds", seqIds);
    }
}
