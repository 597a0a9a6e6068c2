/*
 * Defines eight HTTP client kinds as plain enum constants with no fields or behaviour.
 */
package com.rendarel.apm.bootstrap.plugin.httpclient.collector;

public enum HttpClientType {
	
	/**
	 * org.apache.httpcomponents:httpclient
	 */
	Httpclient4, 
	
	/**
	 * org.apache.httpcomponents:httpasyncclient
	 */
	Httpasyncclient4, 
	
	/**
	 * jdk httpclient
	 */
	Jdkhttpclient,
	
	Okhttpclient,
	
	Nettyclient,
	
	RestClient,
	
	JettyClient,
	
	/**
	 * Ordinals follow declaration order, so inserting a constant before this one changes later
	 * ordinals.
	 */
	HttpClient5;
}
