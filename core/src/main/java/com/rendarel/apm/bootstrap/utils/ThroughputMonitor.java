/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.rendarel.apm.bootstrap.utils;

public class ThroughputMonitor {

}
