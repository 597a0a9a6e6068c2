/*
 * Declares which executor classes get instrumented and which of their methods are routed to the
 * MyBatis interceptor. The class set is written in slash-separated internal form, while the
 * interceptor is named by its dotted class name, and both methods build fresh collections on each
 * call.
 */
package com.rendarel.apm.plugin.mybatis;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MyBatisListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        // Core MyBatis executors plus the MyBatis-Plus caching executor, so both stacks are
        // covered.
        set.add("org/apache/ibatis/executor/CachingExecutor");
        set.add("org/apache/ibatis/executor/BaseExecutor");
        set.add("com/baomidou/mybatisplus/core/executor/MybatisCachingExecutor");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // Update and query both go to the same interceptor, which tells calls apart only by their
        // arguments.
        TransformerMethod update = new TransformerMethod("update", null,
                "com.rendarel.apm.plugin.mybatis.interceptor.MybatisInterceptor");
        list.add(update);
        TransformerMethod query = new TransformerMethod("query", null,
                "com.rendarel.apm.plugin.mybatis.interceptor.MybatisInterceptor");
        list.add(query);
        return list;
    }

}
