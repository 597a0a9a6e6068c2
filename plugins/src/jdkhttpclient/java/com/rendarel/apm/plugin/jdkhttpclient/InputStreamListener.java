/*
 * Hooks close() on the JDK's normal and error response-body stream classes, so
 * InputStreamInterceptor can finish a request's span and metrics when the caller closes the
 * stream. hasAttribute returns true, and the interceptors rely on these stream objects carrying
 * the per-request map through TransformAccess.
 */
package com.rendarel.apm.plugin.jdkhttpclient;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * HttpURLConnection 响应字节流监听器
 */
public class InputStreamListener extends NamedListener {

    /**
     * 增强类
     * sun.net.www.protocol.http.HttpURLConnection$HttpInputStream 服务端正常响应字节流
     * sun.net.www.protocol.http.HttpURLConnection$ErrorStream     服务端异常响应字节流
     */
    @Override
    public Set<String> getClasses() {
        // Names use the slash-separated internal JVM form, with $ for nested classes, so each must
        // match the nested class's binary name exactly.
        Set<String> classes = new HashSet<String>();
        classes.add("sun/net/www/protocol/http/HttpURLConnection$HttpInputStream");
        classes.add("sun/net/www/protocol/http/HttpURLConnection$ErrorStream");
        return classes;
    }

    @Override
    public boolean hasAttribute() {
        return true;
    }

    /**
     * 增强方法
     * 字节流处理完成，调用 inputStream.close()
     */
    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> transformerMethods = new ArrayList<TransformerMethod>();
        // close() takes no arguments, so the parameter list is empty. The interceptor is named by
        // its fully qualified class name as a string.
        TransformerMethod close = new TransformerMethod("close", new ArrayList<String>(), "com.rendarel.apm.plugin.jdkhttpclient.interceptor.InputStreamInterceptor");
        transformerMethods.add(close);

        return transformerMethods;
    }

    /**
     * 添加tag
     */
    @Override
    public void addTag() {
        CollectorManager.addTag("HttpClient");
    }

}
