/*
 * Hooks the static Redisson.create(Config) method so that RedissonConstructorInterceptor sees the
 * Config the client is built from. It also adds the Redisson and Redis tags.
 */
package com.rendarel.apm.plugin.redisson;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RedissonConstructorListener extends NamedListener {
    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();

        set.add("org/redisson/Redisson");

        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        List<String> paramList = new ArrayList<>();
        paramList.add("org.redisson.config.Config");
        // The Config parameter type narrows the hook to the create overload that takes a Config,
        // the one whose args[0] the interceptor reads.
        TransformerMethod writeSingleCommandMethod = new TransformerMethod("create", paramList, "com.rendarel.apm.plugin.redisson.interceptor.RedissonConstructorInterceptor", false);
        list.add(writeSingleCommandMethod);
        return list;
    }


    @Override
    public void addTag() {
        CollectorManager.addTag("Redisson");
        CollectorManager.addTag("Redis");

    }
}
