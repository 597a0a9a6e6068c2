/*
 * Registers WriteSingleCommandInterceptor on the three-argument writeSingleCommand method of
 * Lettuce's CommandHandler and adds the tags Lettuce and Redis through CollectorManager. The class
 * carries the version patterns 5.x.x and 6.x.x. getClasses names its target in slash-separated
 * internal form, while getTransformerMethod names parameter types in dotted form.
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
public class CommandHandlerListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("io/lettuce/core/protocol/CommandHandler");
        return set;
    }

    @Override
    public List<TransformerMethod> getTransformerMethod() {
        List<TransformerMethod> list = new ArrayList<TransformerMethod>();

        // The types are listed in the order of writeSingleCommand's parameters. A wrong order or
        // type would describe a different signature.
        List<String> paramList = new ArrayList<String>();
        paramList.add("io.netty.channel.ChannelHandlerContext");
        paramList.add("io.lettuce.core.protocol.RedisCommand");
        paramList.add("io.netty.channel.ChannelPromise");

        TransformerMethod writeSingleCommandMethod = new TransformerMethod("writeSingleCommand", paramList,
                "com.rendarel.apm.plugin.lettuce.interceptor.WriteSingleCommandInterceptor", false);

        list.add(writeSingleCommandMethod);

        return list;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Lettuce");
        CollectorManager.addTag("Redis");
    }
}
