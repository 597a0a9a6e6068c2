/*
 * Holds the state for one Tomcat connector name: the ThreadPool and ProtocolHandler MBean names,
 * plus two atomic peak counters. Either MBean name stays null when only one was discovered.
 * TomcatAggregator.update raises the peak counters, and its harvest reads and resets them.
 */
package com.rendarel.apm.bootstrap.plugin.tomcat.collector;

import java.util.concurrent.atomic.AtomicInteger;

import javax.management.ObjectName;

public class TomcatHttpObject {
	private ObjectName httpObjectName = null;
	
	private ObjectName connectionObjectName = null;

	/**
	 * Starts at 0, so a harvest with no update since the last reset reports the current reading as
	 * the peak.
	 */
	private AtomicInteger currentThreadsBusyMax = new AtomicInteger(0);

	private AtomicInteger currentConnectionMax = new AtomicInteger(0);

	public ObjectName getHttpObjectName() {
		return httpObjectName;
	}

	public void setHttpObjectName(ObjectName httpObjectName) {
		this.httpObjectName = httpObjectName;
	}

	public AtomicInteger getCurrentThreadsBusyMax() {
		return currentThreadsBusyMax;
	}

	public void setCurrentThreadsBusyMax(AtomicInteger currentThreadsBusyMax) {
		this.currentThreadsBusyMax = currentThreadsBusyMax;
	}

	public ObjectName getConnectionObjectName() {
		return connectionObjectName;
	}

	public void setConnectionObjectName(ObjectName connectionObjectName) {
		this.connectionObjectName = connectionObjectName;
	}

	public AtomicInteger getCurrentConnectionMax() {
		return currentConnectionMax;
	}

	public void setCurrentConnectionMax(AtomicInteger currentConnectionMax) {
		this.currentConnectionMax = currentConnectionMax;
	}
	
	
}
