/*
 * Instruments RedisClusterClient in three places. Its constructors go through
 * ConstructorInterceptor, which sets the client version and cluster mode. initializePartitions and
 * reloadPartitions both go through InitializePartitionsInterceptor, which reads the partitions
 * field exposed by getFields and reports the cluster's master nodes to LettuceCollector. Because
 * one interceptor serves both partition methods, the master list is reported on the first load and
 * again on each reload.
 */
package com.rendarel.apm.plugin.lettuce;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.bootstrap.commons.ConditionOnVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * @Description: 获取部署结构和client版本
 */

@ConditionOnVersion(versions = {"5.x.x", "6.x.x"})
public class RedisClusterClientListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();

        set.add("io/lettuce/core/cluster/RedisClusterClient");

        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();

        TransformerMethod constructorMethod = new TransformerMethod("constructor", null,
                "com.rendarel.apm.plugin.lettuce.interceptor.ConstructorInterceptor", true);

        list.add(constructorMethod);

        TransformerMethod initializePartitionsMethod = new TransformerMethod("initializePartitions", null,
                "com.rendarel.apm.plugin.lettuce.interceptor.InitializePartitionsInterceptor", false);

        list.add(initializePartitionsMethod);

        // If reloadPartitions returns a CompletableFuture, the shared interceptor reports from the
        // value that future completes with rather than from the field.
        TransformerMethod reloadPartitionsMethod = new TransformerMethod("reloadPartitions", null,
                "com.rendarel.apm.plugin.lettuce.interceptor.InitializePartitionsInterceptor", false);

        list.add(reloadPartitionsMethod);

        return list;
    }

    @Override
    public List<String> getFields() {
        List<String> fields = new ArrayList<String>();
        // InitializePartitionsInterceptor casts index 0 of the field values to Partitions, so
        // partitions must remain the first entry.
        Collections.addAll(fields, "partitions");
        return fields;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Lettuce");
        CollectorManager.addTag("Redis");
    }


}
