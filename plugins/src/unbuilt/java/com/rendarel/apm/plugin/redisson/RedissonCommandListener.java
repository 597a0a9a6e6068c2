/*
 * Selects Redisson's command service classes (sync, async, batch, reactive and Rx batch) for
 * instrumentation. It routes their async method to RedissonCommandInterceptor and registers the
 * Redisson and Redis tags.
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

public class RedissonCommandListener extends NamedListener {

    /**
     * Names are in JVM internal form, and the services span the org/redisson/command, reactive and
     * rx packages.
     */
    public Set<String> getClasses() {
        Set<String> set = new HashSet<>();
        set.add("org/redisson/command/CommandAsyncService");
        set.add("org/redisson/command/CommandBatchService");
        set.add("org/redisson/command/CommandSyncService");
        set.add("org/redisson/reactive/CommandReactiveService");
        set.add("org/redisson/reactive/CommandReactiveBatchService");
        set.add("org/redisson/rx/CommandRxBatchService");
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

        // The method is chosen by the name async alone, with null passed in place of a parameter
        // type list.
        TransformerMethod writeSingleCommandMethod = new TransformerMethod("async", null, "com.rendarel.apm.plugin.redisson.interceptor.RedissonCommandInterceptor", false);
        list.add(writeSingleCommandMethod);

        return list;
    }

    /**
     * Both tags are added, matching the other Redisson listeners.
     */
    public void addTag() {
        CollectorManager.addTag(CollectorNames.REDISSON);
        CollectorManager.addTag(CollectorNames.REDIS);
    }
}
