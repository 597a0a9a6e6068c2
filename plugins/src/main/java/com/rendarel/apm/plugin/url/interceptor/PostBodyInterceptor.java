/*
 * Copies request body bytes after each InputStream read into TomcatBodyData, but only while a span
 * is on the thread and body detail is enabled. The hook's argument count tells read(),
 * read(byte[]) and read(byte[], int, int) apart.
 */
package com.rendarel.apm.plugin.url.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.url.collector.body.TomcatBodyData;
import com.rendarel.apm.bootstrap.plugin.url.collector.config.UrlStatsConfig;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

public class PostBodyInterceptor implements Interceptor {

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
            // 是请求链路，且需要采集body
            if (TraceCollector.getSpanEvent() != null && UrlStatsConfig.isBodyDetail()) {
                // result is the read's return value; -1 marks end of stream and adds nothing.
                int resultInt = Integer.valueOf(result.toString());
                if (resultInt > -1) {
                    byte[] bytes = null;
                    if (args.length == 0) {
                        // For read() the result is the byte itself, so 65 becomes a one-byte
                        // array.
                        bytes = new byte[1];
                        bytes[0] = (byte) resultInt;
                    }else if (args.length == 1) {// body InputStream.read(byte[])
                        bytes = new byte[resultInt];
                        // For array reads the result is a count, so only the filled bytes are
                        // copied.
                        System.arraycopy(args[0], 0, bytes, 0, resultInt);
                    }else if(args.length == 3) {// body InputStream.read(byte[], int, int)
                        bytes = new byte[resultInt];
                        // Copying starts at the call's offset; read(buf, 4, 10) returning 6 copies
                        // buf[4..9].
                        System.arraycopy(args[0], (Integer)args[1], bytes, 0, resultInt);
                    }

                    if (bytes != null) {
                        TomcatBodyData.addRequestBody(bytes);
                    }
                }
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }
}
