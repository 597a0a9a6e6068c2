/*
 * Rewrites the String argument of an intercepted call before it runs: values containing "arthas"
 * become null, others pass through; errors and completion are ignored.
 */
package com.rendarel.apm.plugin.arthas.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;

/**
 * 请求callhome 默认URL为null，排除arthas本身消息发送
 *
 */
public class ArthasBannerInterceptor implements Interceptor {


    @Override
    public Object[] onStart(Object caller, Object[] arguments, String className, String method) {

        // Checking null first keeps a null argument from throwing; arguments must hold at least
        // one element.
        if(null != arguments[0] && arguments[0].toString().contains("arthas")){
            arguments[0] = null;
        }
        // The change is made in the caller's array and also returned as a one-element array.
        return new Object[]{ arguments[0]};
    }

    @Override
    public void onError(Object caller, Object[] arguments, Throwable throwable, String className, String method) {

    }

    @Override
    public void onFinally(Object caller, Object[] arguments, Object result, String className, String method) {

    }
}
