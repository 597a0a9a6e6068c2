/*
 * Registers URL patterns with UrlStatsConfig from the first argument of the intercepted call,
 * whether that argument is a PathPattern, a single String or a List of strings; any other type is
 * ignored. Only onStart does work, and it returns null.
 */
package com.rendarel.apm.plugin.reactornetty.server.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.plugin.url.collector.config.UrlStatsConfig;

import java.util.List;

import org.springframework.web.util.pattern.PathPattern;

public class PathPatternPredicateInterceptor implements Interceptor
{

    @SuppressWarnings("unchecked")
    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName)
    {
        String paramClassName = args[0].getClass().getName();
        String url;
        // The match is on the exact class name, so a subclass of PathPattern falls through to the
        // later checks and is not registered.
        if ("org.springframework.web.util.pattern.PathPattern".equals(paramClassName))
        {
            PathPattern pathPattern = (PathPattern) args[0];
            url = pathPattern.getPatternString();
            UrlStatsConfig.addUrl(url);
        }
        else if (args[0] instanceof String)
        {
            url = (String) args[0];
            UrlStatsConfig.addUrl(url);
        }
        else if (args[0] instanceof List)
        {
            List<String> urls = (List<String>) args[0];
            if (urls != null)
            {
                // Elements are registered in list order, and duplicates are passed on as they are.
                for (int i = 0; i < urls.size(); i++)
                {
                    url = urls.get(i);
                    UrlStatsConfig.addUrl(url);
                }
            }
        }

        return null;
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName)
    {

    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName)
    {

    }
}
