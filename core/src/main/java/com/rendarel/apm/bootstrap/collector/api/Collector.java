package com.rendarel.apm.bootstrap.collector.api;

import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The collector of one library: its aggregators by name, in the order they were added. Each is a
 * singleton that registers itself once its aggregators are added.
 */
public abstract class Collector {

    private volatile boolean enable = true;

    /**
     * Synchronized LinkedHashMap: add order is harvest order, and CollectorManager locks it to
     * copy the values.
     */
    private final Map<String, AbstractAggregator> modelAggregatorMap =
            Collections.synchronizedMap(new LinkedHashMap<String, AbstractAggregator>());

    public abstract String getCollectorName();

    public abstract void parseParameter(Map<String, String> parameters);

    public void addModelAggregator(AbstractAggregator aggregator) {
        // A second aggregator of the same name replaces the first and keeps the first's position.
        modelAggregatorMap.put(aggregator.getName(), aggregator);
    }

    public Map<String, AbstractAggregator> getModelAggregatorMap() {
        return modelAggregatorMap;
    }

    /**
     * Hands this collector to the harvest; parameters that came before are applied now.
     */
    public void register() {
        // Call after all aggregators are added, because stored parameters are applied only to the
        // aggregators present now.
        CollectorManager.register(this);
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
