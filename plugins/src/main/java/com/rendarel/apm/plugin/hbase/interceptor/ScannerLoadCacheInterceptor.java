/*
 * Measures each scanner cache load as an HBase query. onStart reads the scan, its row cache and
 * the table name from the scanner's exposed fields, opens the collector entry and span, and saves
 * the cache size. onFinally counts the rows the load added and closes both. The saved size, held
 * on the scanner through TransformAccess, is the state the two hooks share, and scanners without
 * AttributeAccess are skipped in both, so starts and finishes stay paired.
 */
package com.rendarel.apm.plugin.hbase.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.hbase.HBaseUtils;
import com.rendarel.apm.plugin.hbase.collector.HBaseCollector;

import java.util.Queue;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Scan;

public class ScannerLoadCacheInterceptor implements Interceptor {

    public Object[] onStart(Object target, Object[] args, String className,
                            String methodName) {

        try {
            if (HBaseCollector.INSTANCE.isEnable() && target instanceof AttributeAccess) {
                AttributeAccess access = (AttributeAccess) target;
                // Indexes 0, 1 and 2 follow the field order scan, cache, tableName in
                // ClientScannerListener.getFields; reordering either side breaks these casts.
                Scan scan = (Scan) access.getLopsFileds()[0];
                Queue cache = (Queue) access.getLopsFileds()[1];
                TableName tableName = (TableName) access.getLopsFileds()[2];

                String tableNameStr = HBaseUtils.getTableNameWithNamespace(tableName);
                String command = HBaseUtils.parseScan(scan);
                if (target instanceof TransformAccess) {
                    TransformAccess transform = (TransformAccess) target;
                    // Snapshot of the cache size before the load runs, so onFinally counts only
                    // the rows this load adds.
                    transform.setLopsAttribute(cache.size());
                }
                HBaseCollector.onStart(tableNameStr, command);
                SpanEvent spanEvent = TraceCollector.onStart(className,
                        methodName, "HBase");
                if (spanEvent != null) {
                    spanEvent.addTag("Table Name", tableNameStr);
                    spanEvent.addTag("Command", command);
                }
            }

        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }

        return new Object[0];
    }

    public void onError(Object target, Object[] args, Throwable e,
                        String className, String methodName) {

        try {
            // Unlike onStart and onFinally, this does not check for AttributeAccess.
            if (HBaseCollector.INSTANCE.isEnable()) {
                // 错误信息和异常信息输出到 trace 中
                TraceCollector.onError(e);
                HBaseCollector.onRequestError(TraceCollector.getTraceId());
                HBaseCollector.onException(e);
            }
        } catch (Exception e2) {
            LogFactory.getLogger().log(Level.SEVERE, "", e2);
        }
    }

    public void onFinally(Object target, Object[] args, Object result,
                          String className, String methodName) {

        try {

            if (HBaseCollector.INSTANCE.isEnable() && target instanceof AttributeAccess) {
                AttributeAccess access = (AttributeAccess) target;
                // Without TransformAccess there is no snapshot, so no rows are counted, but the
                // collectors are still closed below.
                if (target instanceof TransformAccess) {
                    TransformAccess transform = (TransformAccess) target;
                    Queue cache = (Queue) access.getLopsFileds()[1];
                    // Rows added by this load: with 5 rows cached before and 105 after, loadNum is
                    // 100.
                    int loadNum = cache.size() - (Integer) transform.getLopsAttribute();
                    HBaseCollector.incrementQueryRowCount(loadNum);
                    SpanEvent spanEvent = TraceCollector.getSpanEvent();
                    if (spanEvent != null) {
                        spanEvent.addTag("Rows Queried", String.valueOf(loadNum));
                    }
                }
                HBaseCollector.onFinally();
                TraceCollector.onFinally();
            }

        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }

}
