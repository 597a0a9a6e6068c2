/*
 * Tells the agent which Redisson 3.x command service classes to instrument, which method to hook,
 * and which interceptor handles it. The hooked method is "async", handled by
 * RedissonCommandInterceptor. It also adds the Redisson and Redis tags to the collector. The
 * version condition comes from the ConditionOnVersion annotation on the class.
 */
package com.rendarel.apm.plugin.redisson;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.bootstrap.commons.ConditionOnVersion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@ConditionOnVersion(versions = "3.x.x")
public class RedissonCommandListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();

        // Class names use the JVM's internal slash-separated form, not dotted names; the
        // synchronous, batch, reactive and Rx command services are all listed.
        set.add("org/redisson/command/CommandAsyncService");
        set.add("org/redisson/command/CommandBatchService");
        set.add("org/redisson/command/CommandSyncService");

        set.add("org/redisson/reactive/CommandReactiveService");
        set.add("org/redisson/reactive/CommandReactiveBatchService");

        set.add("org/redisson/rx/CommandRxBatchService");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // Parameter order matches what the interceptor reads by index: NodeSource at 1,
        // RedisCommand at 3.
        List<String> paramList = new ArrayList<>();
        paramList.add(boolean.class.getName());
        paramList.add("org.redisson.connection.NodeSource");
        paramList.add("org.redisson.client.codec.Codec");
        paramList.add("org.redisson.client.protocol.RedisCommand");
        paramList.add("java.lang.Object[]");
        paramList.add(boolean.class.getName());
        paramList.add(boolean.class.getName());

        // The interceptor is named by its fully qualified class name as a string, so a rename of
        // that class must be repeated here.
        TransformerMethod writeSingleCommandMethod = new TransformerMethod("async", null, "com.rendarel.apm.plugin.redisson.interceptor.RedissonCommandInterceptor", false);
        list.add(writeSingleCommandMethod);
        return list;
    }


    @Override
    public void addTag() {
        CollectorManager.addTag("Redisson");
        CollectorManager.addTag("Redis");
    }
}
