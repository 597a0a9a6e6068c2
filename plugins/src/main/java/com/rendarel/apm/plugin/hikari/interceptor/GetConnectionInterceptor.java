/*
 * Intercepts a Hikari pool's get-connection call to record pool statistics, errors and a trace
 * span. onStart saves the active, total and waiting counts into the collector, feeds the per-URL
 * aggregator and opens a span. onError forwards the failure. onFinally closes the span, decides
 * whether it is worth sending and, when pool info is enabled, tags it with the counts from before
 * and after the call. Each hook does nothing while the collector is disabled, and each logs any
 * Exception instead of rethrowing it.
 */
package com.rendarel.apm.plugin.hikari.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.connectionpool.ConnectionPoolUtils;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.hikari.collector.HikariCollector;
import com.zaxxer.hikari.pool.HikariPool;

public class GetConnectionInterceptor implements Interceptor {

    private static final String HIKARI_BEFORE_GET_CONNECTION = "beforeGetConnection";
    private static final String HIKARI_AFTER_GET_CONNECTION = "AfterGetConnection";
    private static final String ACTIVE_COUNT = "activeCount";
    private static final String POOLING_COUNT = "poolingCount";
    private static final String WAIT_THREAD_COUNT ="waitThreadCount";

    /**
     * Reads the driver version once per interceptor instance, from the jar that holds HikariPool.
     */
    public GetConnectionInterceptor() {
        HikariCollector.setDriverVersion(Util.getJarVersionFromProtectionDomain(HikariPool.class
                .getProtectionDomain()));
    }

    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try{
            if(!HikariCollector.INSTANCE.isEnable()){
                return new Object[0];
            }
            // The intercepted object is cast to the pool itself, and its total connection count is
            // what gets stored as the pooling count.
            HikariPool pool = (HikariPool) object;
            int activeConnections = pool.getActiveConnections();
            int totalConnections = pool.getTotalConnections();
            int awaitingConnection = pool.getThreadsAwaitingConnection();
            HikariCollector.INSTANCE.setCounts(activeConnections, totalConnections, awaitingConnection);
            HikariCollector.onStart(pool);
            TraceCollector.onStart(className,methodName,"Hikari");
        }catch(Exception e){
            LogFactory.getLogger().log(Level.SEVERE, "GetConnectionInterceptor onstart failed", e);
        }

        return new Object[0];
    }

    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
        try{
            if(!HikariCollector.INSTANCE.isEnable()){
                return;
            }
            HikariCollector.onThrowable(e);
            ConnectionPoolUtils.setErrorMsg(e);
        }catch(Exception ex){
            LogFactory.getLogger().log(Level.SEVERE, "GetConnectionInterceptor onError failed", ex);
        }
    }

    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try{
            if(!HikariCollector.INSTANCE.isEnable()){
                return;
            }
            HikariCollector.onFinally();

            // The span closes after the aggregator's finally step. It is kept only if it has child
            // events, took at least the configured threshold, or failed. With a threshold of 100,
            // a span of 40 without children or error is dropped.
            SpanEvent spanEvent=TraceCollector.onFinally(false);
            if((spanEvent==null)||(!(spanEvent.getChildrenEventCount()>0||spanEvent.getTimeUsed()>=HikariCollector.INSTANCE.getTimeSpanThreshold()||spanEvent.getHasError())))
                return;
            if(HikariCollector.INSTANCE.isGetPoolInfo()) {
                Integer activeCountBefore = HikariCollector.INSTANCE.getActiveCount();
                Integer poolingCountBefore = HikariCollector.INSTANCE.getPoolingCount();
                Integer waitThreadCountBefore =HikariCollector.INSTANCE.getWaitThreadCount();
                // The counts are cleared before the null check, so stored values do not carry over
                // into a later call even when no tags are written.
                HikariCollector.INSTANCE.clearCounts();
                // Tags are added only when all three stored values are present. Each tag holds
                // three name: value lines, for example activeCount: 2, poolingCount: 10,
                // waitThreadCount: 0.
                if(activeCountBefore!=null&&poolingCountBefore!=null&&waitThreadCountBefore!=null){
                    HikariPool pool = (HikariPool) object;
                    int activeCountAfter = pool.getActiveConnections();
                    int poolingCountAfter = pool.getTotalConnections();
                    int waitThreadCountAfter =pool.getThreadsAwaitingConnection();
                    String hikariBeforeContext = new StringBuilder()
                            .append(ACTIVE_COUNT).append(": ").append(activeCountBefore).append("\n")
                            .append(POOLING_COUNT).append(": ").append(poolingCountBefore).append("\n")
                            .append(WAIT_THREAD_COUNT).append(": ").append(waitThreadCountBefore).toString();
                    String hikariAfterContext = new StringBuilder()
                            .append(ACTIVE_COUNT).append(": ").append(activeCountAfter).append("\n")
                            .append(POOLING_COUNT).append(": ").append(poolingCountAfter).append("\n")
                            .append(WAIT_THREAD_COUNT).append(": ").append(waitThreadCountAfter).toString();
                    spanEvent.addTag(HIKARI_BEFORE_GET_CONNECTION, hikariBeforeContext);
                    spanEvent.addTag(HIKARI_AFTER_GET_CONNECTION, hikariAfterContext);
                }
            }
            TraceCollector.sendSpanEvent(spanEvent);
        }catch(Exception e){
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }
}
