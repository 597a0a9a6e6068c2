/*
 * Captures writer output as text into TomcatBodyData, under the same span and config conditions as
 * byte capture. It handles PrintWriter.write with a String or char array plus offset and length,
 * and other first-argument types add nothing.
 */
package com.rendarel.apm.plugin.url.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.url.collector.body.TomcatBodyData;
import com.rendarel.apm.bootstrap.plugin.url.collector.config.UrlStatsConfig;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

public class ResponseWriteInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return new Object[0];
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {
            if (TraceCollector.getSpanEvent() != null && (UrlStatsConfig.isBodyDetail() || UrlStatsConfig.getBizCodeLength() > 0) ) {
                if(args[0] instanceof String){// body PrintWriter.write(String s, int off, int len)
                    // substring takes an end index, so offset 2 with length 3 yields characters 2
                    // through 4.
                    TomcatBodyData.addResponseWriteBody(((String)args[0]).substring((Integer)args[1], (Integer)args[1]+(Integer)args[2]));
                }else if(args[0] instanceof char[]) {// body PrintWriter.write(char buf[], int off, int len)
                    // The char[] constructor takes the offset and count directly.
                    TomcatBodyData.addResponseWriteBody(new String((char[])args[0], (Integer)args[1], (Integer)args[2]));
                }
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }
}
