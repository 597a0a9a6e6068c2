/*
 * Hooks the MySQL driver's ConnectionImpl so that its construction and its close method each reach
 * an interceptor, and tags collected data as Mysql. The constructor interceptor stores a target id
 * on the connection, and the close interceptor later reads that id back.
 */
package com.rendarel.apm.plugin.mysql8;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p/>
 * 1.获取数据库url 和targets 2.连接打开和关闭时，记录信息
 */
public class MysqlConnectionListener extends NamedListener {

    /**
     * Names the target as a JVM internal class name with slashes, while the interceptor classes
     * below are named with dots.
     */
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("com/mysql/cj/jdbc/ConnectionImpl");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> transformerMethods = new ArrayList<TransformerMethod>();
        TransformerMethod transformerMethod =
            new TransformerMethod("constructor", null,
                "com.rendarel.apm.plugin.mysql8.interceptor.MysqlConnectionInterceptor", true);
        transformerMethods.add(transformerMethod);

        transformerMethod =
                new TransformerMethod("close", new ArrayList<String>(),
                "com.rendarel.apm.plugin.mysql8.interceptor.MysqlConnectionCloseInterceptor");
        transformerMethods.add(transformerMethod);
        return transformerMethods;
    }

    @Override
    public boolean hasAttribute() {
        // Returns true; both interceptors of this listener write or read a value on the connection
        // through TransformAccess.
        return true;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Mysql");
    }

}
