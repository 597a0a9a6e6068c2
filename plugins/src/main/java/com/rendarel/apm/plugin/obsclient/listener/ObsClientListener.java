/*
 * Selects the object storage client's action method for instrumentation by ObsClientInterceptor,
 * and adds the plugin's tag.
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

public class ObsClientListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        // Uses the slash-separated internal name, while parameter types below use dotted names.
        set.add("com/obs/services/ObsClient");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();

        // doActionWithResult(String, String, ObsClient$ActionCallbackWithResult)
        List<String> params = new ArrayList<>();
        params.add("java.lang.String");
        params.add("java.lang.String");
        // The nested callback type is given by its binary name, with '$' separating outer and
        // inner class.
        params.add("com.obs.services.ObsClient" + "$ActionCallbackWithResult");
        // The method is matched by name and by the exact parameter type list above.
        TransformerMethod proceedMethod =
            new TransformerMethod("doActionWithResult", params, "com.rendarel.apm.plugin.obsclient.interceptor.ObsClientInterceptor");
        list.add(proceedMethod);

        return list;
    }

    @Override
    public void addTag() {
        // Uses the same tag as the request listener, so both instrumentations report under one
        // name.
        CollectorManager.addTag(CollectorNames.OBS_CLIENT);
    }
}
