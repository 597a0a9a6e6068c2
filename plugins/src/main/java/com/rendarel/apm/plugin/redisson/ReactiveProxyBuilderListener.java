/*
 * Selects Redisson's reactive proxy builder classes for instrumentation. It asks for their
 * execute(Method, Object, Object[]) method to be intercepted by ReactiveMethodInterceptor and
 * registers the Redisson and Redis tags.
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

public class ReactiveProxyBuilderListener extends NamedListener {

    /**
     * Class names use the JVM internal form, with slashes and with $ for nested classes; here they
     * are two nested anonymous classes of ReactiveProxyBuilder.
     */
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("org/redisson/reactive/ReactiveProxyBuilder$1");
        set.add("org/redisson/reactive/ReactiveProxyBuilder$1$1");
        return set;
    }


    public List<TransformerMethod> getTransformerMethod() {
        // Parameter types are given as fully qualified Java names with [] for arrays, unlike the
        // slash form used in getClasses.
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        List<String> paramList = new ArrayList<String>();
        paramList.add("java.lang.reflect.Method");
        paramList.add("java.lang.Object");
        paramList.add("java.lang.Object[]");
        TransformerMethod writeSingleCommandMethod = new TransformerMethod("execute", paramList, "com.rendarel.apm.plugin.redisson.interceptor.ReactiveMethodInterceptor", false);
        list.add(writeSingleCommandMethod);
        return list;
    }

    public void addTag() {
        CollectorManager.addTag(CollectorNames.REDISSON);
        CollectorManager.addTag(CollectorNames.REDIS);
    }
}
