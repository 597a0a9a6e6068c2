/*
 * Hooks RemotingHelper.exceptionSimpleDesc(Throwable) and sends it to
 * ExceptionSimpleDescInterceptor, which captures the argument as the exception of the current
 * consumption.
 */
package com.rendarel.apm.plugin.rocketmq.common.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RemotingHelperListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("org/apache/rocketmq/remoting/common/RemotingHelper");
        return set;
    }


    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        // The single Throwable parameter is what the interceptor casts from args[0], so changing
        // this signature changes what that cast receives.
        List<String> params = new ArrayList<String>();
        params.add("java.lang.Throwable");
        TransformerMethod exceptionSimpleDesc = new TransformerMethod("exceptionSimpleDesc",
                params, "com.rendarel.apm.plugin.rocketmq.common.interceptor.ExceptionSimpleDescInterceptor");
        list.add(exceptionSimpleDesc);
        return list;
    }
}
