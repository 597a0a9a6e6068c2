/*
 * Intercepts setKnownNodes(Collection) on MasterSlaveConnectionProvider with
 * SetKnownNodesInterceptor and exposes the provider's knownNodes field to it. In onFinally, the
 * interceptor reads that field back as the first field value and reports its master nodes to
 * LettuceCollector. The listener adds the tags Lettuce and Redis and carries the 5.x.x and 6.x.x
 * version annotation.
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

@ConditionOnVersion(versions = {"5.x.x", "6.x.x"})
public class MasterSlaveConnectionProviderListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();

        set.add("io/lettuce/core/masterslave/MasterSlaveConnectionProvider");

        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {

        List<TransformerMethod> list = new ArrayList<TransformerMethod>();

        List<String> paramList = new ArrayList<String>();
        paramList.add("java.util.Collection");

        TransformerMethod setKnownNodesCommandMethod = new TransformerMethod("setKnownNodes", paramList,
                "com.rendarel.apm.plugin.lettuce.interceptor.SetKnownNodesInterceptor", false);

        list.add(setKnownNodesCommandMethod);

        return list;
    }

    @Override
    public List<String> getFields() {
        // Field order matters here: SetKnownNodesInterceptor reads index 0, so knownNodes must
        // stay first in this list.
        List<String> fields = new ArrayList<String>();
        Collections.addAll(fields, "knownNodes");
        return fields;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Lettuce");
        CollectorManager.addTag("Redis");

    }


}
