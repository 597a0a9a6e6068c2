/*
 * Names the QueryResult class in both com/mongodb/connection and com/mongodb/internal/connection
 * so its results field can be read. It registers no intercepted methods and tags collected data
 * MongoDb through CollectorManager.
 */
package com.rendarel.apm.plugin.mongodb.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 定义一个插桩监听器，用来获取被插桩类的字段，不拦截任何方法。
 *
 */
public class QueryResultListener extends NamedListener {

    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();

        set.add("com/mongodb/connection/QueryResult");
        set.add("com/mongodb/internal/connection/QueryResult");

        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        // 这里的QueryResult目的只是用来获取Field，因此无拦截方法
        return new ArrayList<TransformerMethod>(0);
    }
    
    @Override
    public List<String> getFields(){
        // Only results is requested, and the list from Arrays.asList is fixed-size.
        return Arrays.asList(new String[]{"results"});
    }
    
    @Override
    public void addTag(){
        CollectorManager.addTag("MongoDb");
    }
}
