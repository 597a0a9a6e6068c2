/*
 * Marks Lettuce's Command class as a target, with hasAttribute returning true and no override of
 * getTransformerMethod, and tags it Lettuce and Redis. CreateCommandInterceptor later casts
 * Command instances to TransformAccess to attach timing state to them.
 */
package com.rendarel.apm.plugin.lettuce;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.bootstrap.commons.ConditionOnVersion;

import java.util.HashSet;
import java.util.Set;

/**
 * @Description: 为Command设置属性
 */

@ConditionOnVersion(versions = {"5.x.x", "6.x.x"})
public class CommandListener extends NamedListener {

    @Override
    public boolean hasAttribute() {
        return true;
    }

    @Override
    public Set<String> getClasses() {
        Set<String> set = new HashSet<String>();
        set.add("io/lettuce/core/protocol/Command");
        return set;
    }

    @Override
    public void addTag() {
        CollectorManager.addTag("Lettuce");
        CollectorManager.addTag("Redis");
    }

}
