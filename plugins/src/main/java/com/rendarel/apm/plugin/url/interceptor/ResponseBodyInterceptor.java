/*
 * Copies bytes written to the servlet output stream into TomcatBodyData's response buffer. This
 * happens only while a span is on the thread and either body detail or biz-code parsing is on. One
 * argument means write(int) and three mean write(byte[], int, int); any other count adds nothing.
 */
package com.rendarel.apm.plugin.url.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.url.collector.body.TomcatBodyData;
import com.rendarel.apm.bootstrap.plugin.url.collector.config.UrlStatsConfig;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

public class ResponseBodyInterceptor implements Interceptor {
    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        return new Object[0];
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {
        try {
            if (TraceCollector.getSpanEvent() != null && (UrlStatsConfig.isBodyDetail() || UrlStatsConfig.getBizCodeLength() > 0) ) {
                byte[] bytes = null;
                if (args.length == 1) {// body ServletOutputStream.write(int b)
                    bytes = new byte[1];
                    // Only the low eight bits are kept, so 321 becomes 65.
                    bytes[0] = ((Integer) args[0]).byteValue();
                } else if (args.length == 3) {// body ServletOutputStream.write(byte b[], int off, int len)
                    Integer length = (Integer) args[2];
                    // Zero-length writes add nothing; write(buf, 8, 5) copies buf[8..12].
                    if (length > 0) {
                        bytes = new byte[length];
                        System.arraycopy(args[0], (Integer) args[1], bytes, 0, length);
                    }
                }
                if (bytes != null) {
                    TomcatBodyData.addResponseBody(bytes);
                }
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }

    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
    }
}
