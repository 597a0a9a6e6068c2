/*
 * Holds the name shared by the exception collector and its registration.
 */
package com.rendarel.apm.plugin.exception.common;

public class CollectorNames {

	final static public String COLLECTOR_EXCEPTION = "Exception";
	
}
