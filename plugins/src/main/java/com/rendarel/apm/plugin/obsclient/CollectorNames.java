/*
 * Names under which this plugin registers its collector, invocation aggregator and tags.
 */
package com.rendarel.apm.plugin.obsclient;

public class CollectorNames {
	
	public static final String OBS_CLIENT = "ObsClient";
	
	public static final String OBS_CLIENT_INVOCATION = "obsClientInvocation";

}
