/*
 * Hooks the constructors of Lettuce's RedisClient with ConstructorInterceptor, which records the
 * client jar version and sets the deployment mode to standalone. RedisClusterClientListener uses
 * the same interceptor, which sets cluster mode for that class instead. Both listeners tag data as
 * Lettuce and Redis.
 */
package com.rendarel.apm.plugin.lettuce;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.bootstrap.commons.ConditionOnVersion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * @Description: 用于获取布局结构和client版本
 */

@ConditionOnVersion(versions = {"5.x.x", "6.x.x"})
public class RedisClientListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();

        set.add("io/lettuce/core/RedisClient");

        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {

        List<TransformerMethod> list = new ArrayList<TransformerMethod>();

        // Passes the name "constructor", a null parameter list and a final flag of true.
        // RedisClusterClientListener uses the same combination for its constructor entry.
        TransformerMethod constructorMethod = new TransformerMethod("constructor", null,
                "com.rendarel.apm.plugin.lettuce.interceptor.ConstructorInterceptor", true);

        list.add(constructorMethod);

        return list;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Lettuce");
        CollectorManager.addTag("Redis");
    }


}
