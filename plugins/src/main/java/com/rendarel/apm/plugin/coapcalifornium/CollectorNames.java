/*
 * Name constants for the CoAP collectors and aggregators: the client and server collector names,
 * and the keys under which the aggregators publish their rows.
 */
package com.rendarel.apm.plugin.coapcalifornium;

public class CollectorNames {
	/**
	 * TransactionCollector name
	 */
	public static final String COAP_CALIFORNIUM_CLIENT		= "CoapClient";
	public static final String COAP_CALIFORNIUM_SERVER		= "CoapServer";
	

	/**
	 * 请求状态码
	 */
	public static final String COAP_STATUS_INFO     	    = "statusInfo";
	/**
	 * ModelAggregator
	 */
	public static final String SERVER_DETAIL         		= "detail";

	public static final String SERVER_CLUSTER   			= "cluster";

	/**
	 * Has the same value as SERVER_DETAIL; CoapClientAggregator.getName returns it.
	 */
	public static final String CLIENT_DETAIL         		= "detail";
	public static final String CLIENT_CLUSTER_CON   		= "cluster_con";

}
