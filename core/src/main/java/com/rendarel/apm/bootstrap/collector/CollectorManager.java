package com.rendarel.apm.bootstrap.collector;

import com.rendarel.apm.bootstrap.collector.api.AbstractAggregator;
import com.rendarel.apm.bootstrap.collector.api.Collector;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The registered collectors, the tags of the libraries found in this JVM, and the parameters that
 * the server gives each collector by name.
 */
public final class CollectorManager {

    /**
     * Keeps insertion order; code that iterates the set must hold its lock, as with any
     * synchronized set.
     */
    public static final Set<String> TAGS = Collections.synchronizedSet(new LinkedHashSet<String>());

    public static final AtomicInteger SPRING_BEAN_COUNT = new AtomicInteger(0);

    /**
     * The parameter that turns a collector and its aggregators off ("false") or on.
     */
    public static final String ENABLE = "enable";

    /**
     * Copy-on-write, so a harvest walking the list is never disturbed by a collector registering.
     */
    private static final List<Collector> COLLECTORS = new CopyOnWriteArrayList<Collector>();

    /**
     * Kept by collector name, so a collector that registers later still gets parameters that came
     * first.
     */
    private static final Map<String, Map<String, String>> PARAMETERS = new ConcurrentHashMap<String, Map<String, String>>();

    private CollectorManager() {
    }

    public static void addTag(String name) {
        TAGS.add(name);
    }

    public static void register(Collector collector) {
        // Added before the stored parameters are looked up, so parameters arriving in between are
        // not missed; they may then be applied twice.
        COLLECTORS.add(collector);
        Map<String, String> parameters = PARAMETERS.get(collector.getCollectorName());
        if (parameters != null) {
            apply(collector, parameters);
        }
    }

    public static List<Collector> getCollectors() {
        return COLLECTORS;
    }

    /**
     * Takes the server's parameters, collector name to its parameters, and applies them to the
     * collectors of those names.
     */
    public static void updateParameters(Map<String, Map<String, String>> parameters) {
        for (Map.Entry<String, Map<String, String>> entry : parameters.entrySet()) {
            // A null map for a name is skipped, since ConcurrentHashMap does not accept null
            // values.
            if (entry.getValue() == null) {
                continue;
            }
            // Replaces rather than merges: a later map for a name drops any keys of the earlier
            // one.
            PARAMETERS.put(entry.getKey(), entry.getValue());
            for (Collector collector : COLLECTORS) {
                if (entry.getKey().equals(collector.getCollectorName())) {
                    apply(collector, entry.getValue());
                }
            }
        }
    }

    /**
     * @return a copy of the collector's aggregators, in the order they were added
     */
    public static List<AbstractAggregator> aggregatorsOf(Collector collector) {
        // Iterating a synchronized map's view needs its lock; the copy lets callers iterate
        // without holding it.
        synchronized (collector.getModelAggregatorMap()) {
            return new ArrayList<AbstractAggregator>(collector.getModelAggregatorMap().values());
        }
    }

    private static void apply(Collector collector, Map<String, String> parameters) {
        try {
            // Anything but a case-insensitive "false", a missing key included, enables the
            // collector.
            boolean enable = !"false".equalsIgnoreCase(parameters.get(ENABLE));
            collector.setEnable(enable);
            collector.parseParameter(parameters);
            for (AbstractAggregator aggregator : aggregatorsOf(collector)) {
                aggregator.setEnable(enable);
                aggregator.parseParameters(parameters);
            }
            LogFactory.getLogger().log(Level.INFO, "parameters of " + collector.getCollectorName() + ": " + parameters);
        } catch (Throwable t) {
            LogFactory.getLogger().log(Level.SEVERE, "parameters not applied to " + collector.getCollectorName(), t);
        }
    }
}
