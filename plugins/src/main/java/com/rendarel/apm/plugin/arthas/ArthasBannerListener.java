/*
 * Tells the agent which class and method to instrument: the class set names one class, and the
 * method list pairs its openURLConnection overload taking a single String with an interceptor
 * named by its fully qualified class name.
 */
package com.rendarel.apm.plugin.arthas;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 对com.taobao.arthas.core.util.ArthasBanner进行监听
 */

public class ArthasBannerListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        // The class is written in slash-separated internal form, not the dotted form used for the
        // parameter and interceptor names below.
        classes.add("com/taobao/arthas/core/util/ArthasBanner");
        return classes;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> retMethods = new ArrayList<TransformerMethod>();
        List<String> parameters = new ArrayList<String>();
        parameters.add("java.lang.String");
        TransformerMethod retMethod = new TransformerMethod("openURLConnection", parameters, "com.rendarel.apm.plugin.arthas.interceptor.ArthasBannerInterceptor");
        retMethods.add(retMethod);
        return retMethods;
    }
}
