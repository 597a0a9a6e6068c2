/*
 * String constants naming the provider and consumer collectors.
 */
package com.rendarel.apm.plugin.cse;

/**
 * collector名称常量
 * 
 */
public class CollectorNames {

    public static final String CSE_PROVIDER = "CSEProvider";

    public static final String CSE_CONSUMER = "CSEConsumer";

}
