/*
 * Lists the driver's protocol classes, in both com/mongodb/connection and
 * com/mongodb/internal/connection, and asks only for their namespace field. getTransformerMethod
 * returns an empty list, getFields returns that single field name, and addTag applies the MongoDb
 * tag through CollectorManager.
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
public class LegacyProtocolListener extends NamedListener {

    public Set<String> getClasses() {
        // Five protocol names are added per package, ten entries in all. Each pair differs only in
        // the internal/ segment.
        Set<String> set = new HashSet<String>();

        //实现3xx版本的各类协议下namespace参数的获取
        set.add("com/mongodb/connection/WriteProtocol");
        set.add("com/mongodb/connection/WriteCommandProtocol");
        set.add("com/mongodb/connection/GetMoreProtocol");
        set.add("com/mongodb/connection/QueryProtocol");
        set.add("com/mongodb/connection/KillCursorProtocol");
        //实现4xx版本的各类协议下namespace参数的获取
        set.add("com/mongodb/internal/connection/WriteProtocol");
        set.add("com/mongodb/internal/connection/WriteCommandProtocol");
        set.add("com/mongodb/internal/connection/GetMoreProtocol");
        set.add("com/mongodb/internal/connection/QueryProtocol");
        set.add("com/mongodb/internal/connection/KillCursorProtocol");

        return set;
    }

    public List<TransformerMethod> getTransformerMethod() {
        // 这里的LegacyProtocol目的只是用来获取Field，因此无拦截方法
        return new ArrayList<TransformerMethod>(0);
    }
    
    @Override
    public List<String> getFields(){
        // Arrays.asList yields a fixed-size list, so callers cannot add or remove entries.
        return Arrays.asList(new String[]{"namespace"});
    }
    
    @Override
    public void addTag(){
        CollectorManager.addTag("MongoDb");
    }
}
