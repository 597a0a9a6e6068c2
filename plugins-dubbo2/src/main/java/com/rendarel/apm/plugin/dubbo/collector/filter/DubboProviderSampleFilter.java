/*
 * Decides trace sampling for provider calls by asking the invocation aggregator registered on the
 * provider collector. The source is split at its last slash, so "com.x.Svc/sayHi" gives service
 * "com.x.Svc" and method "sayHi"; httpMethod is unused.
 */
package com.rendarel.apm.plugin.dubbo.collector.filter;

import com.rendarel.apm.bootstrap.trace.SampleFilter;
import com.rendarel.apm.plugin.dubbo.collector.DubboInvocationAggregator;
import com.rendarel.apm.plugin.dubbo.collector.constant.DubboTags;
import com.rendarel.apm.plugin.dubbo.collector.provider.DubboProviderCollector;

public class DubboProviderSampleFilter implements SampleFilter {

    @Override
    public boolean sample(String source, String httpMethod) {
        DubboInvocationAggregator invocationAggregator = (DubboInvocationAggregator) DubboProviderCollector.INSTANCE.getModelAggregatorMap()
                                                                                          .get(DubboTags.invocation.name());
        // A source with no slash gives lastIndexOf -1, and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        String serviceUniqueName = source.substring(0, source.lastIndexOf("/"));
        String method = source.substring(source.lastIndexOf("/") + 1);
        return invocationAggregator.sample(serviceUniqueName, method);
    }

}
