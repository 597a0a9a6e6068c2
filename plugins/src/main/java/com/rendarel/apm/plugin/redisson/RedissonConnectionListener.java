/*
 * Selects Redisson's RedisConnection class for instrumentation, sends its send method to
 * RedissonConnectionInterceptor, and adds the Redisson and Redis tags.
 */
package com.rendarel.apm.plugin.redisson;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.plugin.redis.collector.commons.CollectorNames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RedissonConnectionListener extends NamedListener {

    /**
     * RedisConnection is given in JVM internal form, with slashes.
     */
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("org/redisson/client/RedisConnection");
        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();

        List<String> paramList = new ArrayList<String>();
        paramList.add(boolean.class.getName());
        paramList.add("org.redisson.connection.NodeSource");
        paramList.add("org.redisson.client.codec.Codec");
        paramList.add("org.redisson.client.protocol.RedisCommand");
        paramList.add("java.lang.Object[]");
        paramList.add(boolean.class.getName());
        paramList.add(boolean.class.getName());

        // The method is chosen by the name send, with null in place of a parameter type list.
        TransformerMethod writeSingleCommandMethod = new TransformerMethod("send", null, "com.rendarel.apm.plugin.redisson.interceptor.RedissonConnectionInterceptor", false);
        list.add(writeSingleCommandMethod);

        return list;
    }

    /**
     * Registers both the library-specific tag and the general Redis tag, as the other Redisson
     * listeners do.
     */
    public void addTag() {
        CollectorManager.addTag(CollectorNames.REDISSON);
        CollectorManager.addTag(CollectorNames.REDIS);
    }

}
