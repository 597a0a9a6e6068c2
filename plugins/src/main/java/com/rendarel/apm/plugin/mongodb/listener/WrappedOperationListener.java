/*
 * Names the AggregateOperation class in both com/mongodb/operation and
 * com/mongodb/internal/operation so its wrapped field can be read. No methods are intercepted, and
 * addTag applies the MongoDb tag through CollectorManager.
 */
package com.rendarel.apm.plugin.mongodb.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 定义一个插桩监听器，用来获取被插桩类的字段，不拦截任何方法。
 *
 */
public class WrappedOperationListener extends NamedListener {

    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();

        set.add("com/mongodb/operation/AggregateOperation");
        set.add("com/mongodb/internal/operation/AggregateOperation");

        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        // The empty list means no interceptors, so this class contributes only the field listed in
        // getFields.
        return new ArrayList<TransformerMethod>(0);
    }
    
    @Override
    public void addTag(){
        CollectorManager.addTag("MongoDb");
    }

    @Override
    public List<String> getFields(){
        List<String> res = new ArrayList<String>();
        res.add("wrapped");
        return res;
    }
}
