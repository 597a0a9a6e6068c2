/*
 * Selects the client's internal request-sending method for instrumentation by
 * RestStorageInterceptor, and adds the plugin's tag.
 */
package com.rendarel.apm.plugin.obsclient.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.plugin.obsclient.CollectorNames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RestStorageListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        // Uses the slash-separated internal name of the internal service class that sends
        // requests.
        set.add("com/obs/services/internal/RestStorageService");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();

        // performRequest(Request, Map, String, boolean, boolean)
        List<String> params = new ArrayList<>();
        params.add("okhttp3.Request");
        params.add("java.util.Map");
        params.add("java.lang.String");
        // boolean.class.getName() yields "boolean", the name used for the primitive parameter
        // type.
        params.add(boolean.class.getName());
        params.add(boolean.class.getName());
        TransformerMethod proceedMethod =
            new TransformerMethod("performRequest", params, "com.rendarel.apm.plugin.obsclient.interceptor.RestStorageInterceptor");
        list.add(proceedMethod);

        return list;
    }

    @Override
    public void addTag() {
        // Uses the same tag as the action listener, so both instrumentations report under one
        // name.
        CollectorManager.addTag(CollectorNames.OBS_CLIENT);
    }
}
