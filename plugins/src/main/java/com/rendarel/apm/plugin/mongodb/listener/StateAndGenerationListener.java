/*
 * Targets the nested StateAndGeneration class of DefaultConnectionPool to expose its generation
 * field. No methods are intercepted, and addTag applies the MongoDb tag through CollectorManager.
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
public class StateAndGenerationListener extends NamedListener {

    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();

        // Unlike the other listeners, only the com/mongodb/internal/connection path is registered,
        // so the set holds one name.
        set.add("com/mongodb/internal/connection/DefaultConnectionPool$StateAndGeneration");

        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        // 这里的StateAndGeneration目的只是用来获取Field，因此无拦截方法
        return new ArrayList<TransformerMethod>(0);
    }
    
    @Override
    public List<String> getFields(){
        return Arrays.asList(new String[]{"generation"});
    }
    
    @Override
    public void addTag(){
        CollectorManager.addTag("MongoDb");
    }
}
