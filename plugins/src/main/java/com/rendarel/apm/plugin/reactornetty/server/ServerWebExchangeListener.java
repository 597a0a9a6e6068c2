package com.rendarel.apm.plugin.reactornetty.server;

import com.rendarel.apm.bootstrap.NamedListener;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Gives the exchanges that NettyRoutingFilter routes the slot and the field through which
 * NettyRoutingFilterInterceptor hands the request's context on (the field, always set, marks an
 * exchange of this kind): the request is counted and traced by the server's own hooks, and the
 * routing filter carries their context to the thread that routes it. Decorator takes the mutated
 * exchanges of the rewriting filters (StripPrefix and the like).
 */
public class ServerWebExchangeListener extends NamedListener {

    @Override
    public Set<String> getClasses() {
        // Only this exact class is transformed. Subclasses and decorators need their own entry,
        // like Decorator below.
        return Collections.singleton("org/springframework/web/server/adapter/DefaultServerWebExchange");
    }

    @Override
    public List<String> getFields() {
        // This field becomes getLopsFileds()[0], the marker that NettyRoutingFilterInterceptor
        // tests for non-null.
        return Collections.singletonList("request");
    }

    @Override
    public boolean hasAttribute() {
        // Adds the attribute slot through which the saved RequestContext travels.
        return true;
    }

    /**
     * The exchange's delegate takes the place of request as field 0, so a decorated exchange is
     * marked the same way.
     */
    public static class Decorator extends ServerWebExchangeListener {

        @Override
        public Set<String> getClasses() {
            return Collections.singleton("org/springframework/web/server/ServerWebExchangeDecorator");
        }

        @Override
        public List<String> getFields() {
            return Collections.singletonList("delegate");
        }
    }
}
