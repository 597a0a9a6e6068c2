/*
 * Hooks BaseRedisCommandBuilder.createCommand, which takes a CommandType, a CommandOutput and
 * CommandArgs, with CreateCommandInterceptor, so each built Command can carry a span event and a
 * start time. It shares the 5.x.x and 6.x.x version annotation and the Lettuce and Redis tags with
 * the other listeners in this package.
 */
package com.rendarel.apm.plugin.lettuce;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.bootstrap.commons.ConditionOnVersion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@ConditionOnVersion(versions = {"5.x.x", "6.x.x"})
public class CreateCommandListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("io/lettuce/core/protocol/BaseRedisCommandBuilder");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();

        // The three types follow the order of createCommand's parameters. CreateCommandInterceptor
        // reads the first of them, the CommandType, as params[0], so this order must hold.
        List<String> paramList = new ArrayList<String>();
        paramList.add("io.lettuce.core.protocol.CommandType");
        paramList.add("io.lettuce.core.output.CommandOutput");
        paramList.add("io.lettuce.core.protocol.CommandArgs");

        TransformerMethod writeSingleCommandMethod = new TransformerMethod("createCommand", paramList,
                "com.rendarel.apm.plugin.lettuce.interceptor.CreateCommandInterceptor", false);

        list.add(writeSingleCommandMethod);

        return list;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Lettuce");
        CollectorManager.addTag("Redis");
    }


}
