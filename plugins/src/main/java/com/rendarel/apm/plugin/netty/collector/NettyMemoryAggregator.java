/*
 * Reports Netty direct memory as one row holding the current value of a shared counter and the
 * configured limit; both start empty and are filled in later through the setters.
 */
package com.rendarel.apm.plugin.netty.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.NonePrimaryKeyAggregator;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class NettyMemoryAggregator extends NonePrimaryKeyAggregator {

	/**
	 * Until a counter is handed in from outside, this private one stays at 0, so rows report zero
	 * usage.
	 */
	private AtomicLong directMemoryCounter = new AtomicLong();
	
	/**
	 * Stays 0 until setDirectMemoryLimit is called.
	 */
	private long directMemoryLimit;
	
	@Override
	public String getName() {
		return "memory";
	}
	
	@Override
	public List<MonitorDataRow> getAllStatus() {
		return null;
	}

	@Override
	public MonitorDataRow constructItemRow() {
		MonitorDataRow result = new MonitorDataRow();
		// The counter is read at the moment each row is built, so a counter replaced by the
		// collector yields its live value on every report.
		result.put("directMemoryUsage", directMemoryCounter.get());
		result.put("maxDirectMemory", directMemoryLimit);
		return result;
	}

	public AtomicLong getDirectMemoryCounter() {
		return directMemoryCounter;
	}

	public void setDirectMemoryCounter(AtomicLong directMemoryCounter) {
		this.directMemoryCounter = directMemoryCounter;
	}

	public long getDirectMemoryLimit() {
		return directMemoryLimit;
	}

	public void setDirectMemoryLimit(long directMemoryLimit) {
		this.directMemoryLimit = directMemoryLimit;
	}

}
