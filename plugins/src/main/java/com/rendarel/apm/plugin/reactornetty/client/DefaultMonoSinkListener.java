/*
 * Registers Reactor's inner MonoCreate$DefaultMonoSink class with no intercepted methods; it only
 * overrides hasAttribute to return true, so the sink is marked as able to carry an attribute.
 */
package com.rendarel.apm.plugin.reactornetty.client;

import com.rendarel.apm.bootstrap.NamedListener;

import java.util.HashSet;
import java.util.Set;

/**
 * DefaultMonoSink
 */
public class DefaultMonoSinkListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        Set<String> classes = new HashSet<String>();
        classes.add("reactor/core/publisher/MonoCreate$DefaultMonoSink");
        return classes;
    }

    @Override
    public boolean hasAttribute() {
        return true;
    }

}
