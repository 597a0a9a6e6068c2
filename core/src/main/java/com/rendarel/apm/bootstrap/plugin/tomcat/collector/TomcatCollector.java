/*
 * Builds the singleton "Tomcat" collector: a static block attaches the thread/connection
 * aggregator and the version aggregator, then registers the collector.
 */
package com.rendarel.apm.bootstrap.plugin.tomcat.collector;

import com.rendarel.apm.bootstrap.collector.api.Collector;

import java.util.Map;

public class TomcatCollector extends Collector {

    public static final TomcatCollector INSTANCE = new TomcatCollector();

    public static final TomcatAggregator TOMCAT_AGGREGATOR = new TomcatAggregator();
    
    public static final TomcatInfoAggregator TOMCAT_INFO_AGGREGATOR = new TomcatInfoAggregator();
    
    static {
        // Runs after all three static fields are set, so both aggregators are non-null when added.
        INSTANCE.addModelAggregator(TOMCAT_AGGREGATOR);
        INSTANCE.addModelAggregator(TOMCAT_INFO_AGGREGATOR);
        INSTANCE.register();
    }

    public static TomcatCollector getInstance() {
        return INSTANCE;
    }

    public String getCollectorName() {
        return "Tomcat";
    }


	@Override
	public void parseParameter(Map<String, String> parameters) {

	}

    public boolean isValidTomcatContainer(){
    	// Delegates to the version lookup, so a call may query the MBean server and use up one of
    	// its retries.
    	return TOMCAT_INFO_AGGREGATOR.obtainVersion();
    }

}
