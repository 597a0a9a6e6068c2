/*
 * Traces intercepted Hikari calls as spans without touching pool statistics. onStart opens a span
 * and onError records the error message. onFinally sends the span only if it has child events,
 * took at least the collector's time-span threshold, or carries an error. Each hook is skipped
 * while the collector is disabled.
 */
package com.rendarel.apm.plugin.hikari.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.connectionpool.ConnectionPoolUtils;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.plugin.hikari.collector.HikariCollector;

public class TimeSpanInterceptor implements Interceptor{

    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try{
            if(!HikariCollector.INSTANCE.isEnable()){
                return new Object[0];
            }
            TraceCollector.onStart(className,methodName,"Hikari");
        }catch(Exception e){
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
        return new Object[0];
    }

    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
        try{
            if(!HikariCollector.INSTANCE.isEnable()){
                return;
            }
            ConnectionPoolUtils.setErrorMsg(e);
        }catch(Exception ex){
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }

    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try{
            if(!HikariCollector.INSTANCE.isEnable()){
                return;
            }
            SpanEvent spanEvent=TraceCollector.onFinally(false);
            // Uses the same filter as GetConnectionInterceptor, but without aggregator updates or
            // pool-count tags. A span of 40 under a threshold of 100, with no children and no
            // error, is not sent.
            if((spanEvent!=null)&&((spanEvent.getChildrenEventCount()>0||spanEvent.getTimeUsed()>=HikariCollector.INSTANCE.getTimeSpanThreshold())||spanEvent.getHasError()))
                TraceCollector.sendSpanEvent(spanEvent);
        }catch(Exception e){
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }
}
