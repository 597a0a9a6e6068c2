/*
 * Declares HBase's ClientScanner for instrumentation. It routes loadCache to
 * ScannerLoadCacheInterceptor, exposes the scan, cache and tableName fields, and answers true to
 * hasAttribute.
 */
package com.rendarel.apm.plugin.hbase.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClientScannerListener extends NamedListener {

    @Override
    public Set<String> getClasses() {

        Set<String> set = new HashSet<String>();
        // Class names here use the JVM internal form, with slashes in place of dots.
        set.add("org/apache/hadoop/hbase/client/ClientScanner");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {

        List<TransformerMethod> res = new ArrayList<TransformerMethod>();
        TransformerMethod loadCache = new TransformerMethod("loadCache",
                new ArrayList<String>(),
                "com.rendarel.apm.plugin.hbase.interceptor.ScannerLoadCacheInterceptor");
        res.add(loadCache);
        return res;
    }

    @Override
    public List<String> getFields() {
        // Order matters: ScannerLoadCacheInterceptor reads these fields by index 0, 1 and 2.
        List<String> res = new ArrayList<String>(3);
        res.add("scan");
        res.add("cache");
        res.add("tableName");

        return res;
    }

    @Override
    public boolean hasAttribute() {
        return true;
    }

    @Override
    public void addTag() {


        CollectorManager.addTag("HBase");
    }


}
