/*
 * Tells the agent which class to instrument: ServiceComb's MicroserviceInstanceRegisterTask. Its
 * doRegister method, given an empty parameter-type list, is routed to the interceptor named by
 * class string, and getFields lists microserviceInstance and srClient. addTag registers both
 * collector names from CollectorNames with CollectorManager.
 */
package com.rendarel.apm.plugin.cse;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 元信息定义
 * 
 */
public class CSELoadListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        // Class names use the slash-separated internal JVM form, not dotted names.
        set.add("org/apache/servicecomb/serviceregistry/task/MicroserviceInstanceRegisterTask");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // The empty list is the parameter-type list, and the interceptor is named by a string
        // rather than referenced as a class.
        TransformerMethod method = new TransformerMethod("doRegister", new ArrayList<String>(),
                "com.rendarel.apm.plugin.cse.interceptor.CSEInterceptor");
        list.add(method);
        return list;
    }

    @Override
    public List<String> getFields() {
        return Arrays.asList("microserviceInstance", "srClient");
    }

    @Override
    public void addTag() {
        CollectorManager.addTag(CollectorNames.CSE_PROVIDER);
        CollectorManager.addTag(CollectorNames.CSE_CONSUMER);
    }
}
