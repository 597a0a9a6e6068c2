/*
 * Declares which HttpURLConnection methods are wrapped for client tracing. connect, getErrorStream
 * and getInputStream go to JDKHttpClientInterceptor, which opens the span and injects headers;
 * disconnect goes to DisconnectInterceptor, which can finish it. Both the plain HTTP class and the
 * HTTPS delegate base class are listed, so https URLs are covered too. getFields names three
 * private fields that the interceptor reads back by position through getLopsFileds.
 */
package com.rendarel.apm.plugin.jdkhttpclient;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * java.net.HttpURLConnection HTTP请求监听器
 */
public class JDKHttpClientListener extends NamedListener {

    /**
     * 增强类
     */
    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("sun/net/www/protocol/http/HttpURLConnection");
        classes.add("sun/net/www/protocol/https/AbstractDelegateHttpsURLConnection");
        return classes;
    }

    /**
     * 增强方法
     * 构建HTTP url请求并执行。
     *     public void connect() throws IOException {}
     * 获取响应输入字节流，并发送HTTP请求
     *     public InputStream getErrorStream() {}
     * 获取正常输入字节流，并发送HTTP请求
     *     public InputStream getInputStream() throws IOException {}
     * 关闭服务器连接
     *     public void disconnect() {}
     */
    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> transformerMethods = new ArrayList<TransformerMethod>();

        // All four methods take no arguments. connect and the two stream getters share one
        // interceptor, which branches on the method name it is passed.
        TransformerMethod connect = new TransformerMethod("connect", new ArrayList<String>(), "com.rendarel.apm.plugin.jdkhttpclient.interceptor.JDKHttpClientInterceptor");
        TransformerMethod getErrorStream = new TransformerMethod("getErrorStream", new ArrayList<String>(), "com.rendarel.apm.plugin.jdkhttpclient.interceptor.JDKHttpClientInterceptor");
        TransformerMethod getInputStream = new TransformerMethod("getInputStream", new ArrayList<String>(), "com.rendarel.apm.plugin.jdkhttpclient.interceptor.JDKHttpClientInterceptor");
        TransformerMethod disconnect = new TransformerMethod("disconnect", new ArrayList<String>(), "com.rendarel.apm.plugin.jdkhttpclient.interceptor.DisconnectInterceptor");
        transformerMethods.add(connect);
        transformerMethods.add(getErrorStream);
        transformerMethods.add(getInputStream);
        transformerMethods.add(disconnect);
        return transformerMethods;
    }

    /**
     * 添加tag
     */
    @Override
    public void addTag() {
        CollectorManager.addTag("HttpClient");
    }

    @Override
    public boolean hasAttribute() {
        return true;
    }

    @Override
    public List<String> getFields() {
        // Order matters: JDKHttpClientInterceptor.onStart casts index 0 to the Boolean connected
        // flag, 1 to the userHeaders MessageHeader and 2 to the requests MessageHeader. Reordering
        // or renaming these breaks those casts.
        return Arrays.asList("connected", "userHeaders", "requests");
    }
}
