/*
 * Tells the agent to weave ClassPathDefinitionScaanerInterceptor into
 * ClassPathBeanDefinitionScanner.doScan, so that the set of bean definitions each scan returns can
 * be inspected.
 */
package com.rendarel.apm.plugin.spring.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClassPathDefinitionScannerDoScanListener extends NamedListener {
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> tms = new ArrayList<TransformerMethod>();
        List<String> params = new ArrayList<String>();
        // doScan takes a varargs list of base packages, which appears as String[] in its
        // signature.
        params.add("java.lang.String[]");
        TransformerMethod tm = new TransformerMethod("doScan", params,
                "com.rendarel.apm.plugin.spring.interceptor.ClassPathDefinitionScaanerInterceptor");
        tms.add(tm);
        return tms;
    }

    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        // The target class is named in slash form, while parameter types use dotted names.
        classes.add("org/springframework/context/annotation/ClassPathBeanDefinitionScanner");
        return classes;
    }
}
