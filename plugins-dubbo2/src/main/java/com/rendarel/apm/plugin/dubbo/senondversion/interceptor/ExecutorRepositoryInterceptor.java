/*
 * Runs after a call whose first argument is a Dubbo URL and gives the ThreadPoolExecutor held by
 * the intercepted object to the consumer or the provider collector, keyed by the URL's port.
 * Consumer URLs are handled only while the consumer collector is enabled. Provider URLs are
 * handled regardless of that setting. onStart and onError do no work.
 */
package com.rendarel.apm.plugin.dubbo.senondversion.interceptor;

import com.alibaba.dubbo.common.URL;
import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.plugin.dubbo.collector.consumer.DubboConsumerCollector;
import com.rendarel.apm.plugin.dubbo.collector.provider.DubboProviderCollector;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Hands the thread pool created for a Dubbo URL to the consumer or provider collector.
 */
public class ExecutorRepositoryInterceptor implements Interceptor
{

    @Override
    public Object[] onStart(Object target, Object[] args, String className, String methodName)
    {
        return new Object[0];
    }

    @Override
    public void onError(Object target, Object[] args, Throwable throwable, String className, String methodName)
    {

    }

    @Override
    public void onFinally(Object target, Object[] args, Object returnVal, String className, String methodName)
    {
        // args[0] must be a Dubbo URL; any other type fails this cast.
        URL url = (URL) args[0];
        // A consumer URL passes only while the consumer collector is enabled, a provider URL
        // always passes, and a URL with any other "side" value or none is skipped.
        if (( "consumer".equals(url.getParameter("side"))
                && DubboConsumerCollector.INSTANCE.isEnable() ) || "provider"
                .equals(url.getParameter("side")))
        {
            // A URL without a "threadpool" parameter is reported under the name "fixed".
            String threadPoolStr = url.getParameter("threadpool", "fixed");
            int port = url.getPort();
            if (target instanceof AttributeAccess)
            {
                Object[] objects = ( (AttributeAccess) target ).getLopsFileds();
                // The executor is taken from element zero of the target's exposed fields, and
                // nothing is reported when that element is not a ThreadPoolExecutor.
                if (java.util.concurrent.ThreadPoolExecutor.class.isInstance(objects[0]))
                {
                    ThreadPoolExecutor executor = (ThreadPoolExecutor) objects[0];
                    if ("consumer".equals(url.getParameter("side")))
                    {
                        // The port becomes the collector key as text, so port 20880 is reported as
                        // "20880".
                        DubboConsumerCollector.INSTANCE
                                .onThreadPoolCreated(port + "", executor, threadPoolStr);
                    } else
                    {
                        DubboProviderCollector.getInstance()
                                .onThreadPoolCreated(port + "", executor, threadPoolStr);
                    }
                }
            }
        }
    }
}
