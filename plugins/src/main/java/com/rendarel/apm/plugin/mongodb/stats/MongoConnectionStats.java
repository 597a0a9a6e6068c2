/*
 * Counts MongoDB connection open and close events in atomic counters, one per kind of close, on
 * top of the base section stats. getStatus reports running totals. harvest reports how much each
 * counter grew since the previous harvest, keeping the last seen totals in volatile fields.
 */
package com.rendarel.apm.plugin.mongodb.stats;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.plugin.common.DefaultSectionStats;

import java.util.concurrent.atomic.AtomicLong;

public class MongoConnectionStats extends DefaultSectionStats {

	/**
	 * Totals seen at the previous harvest; harvest subtracts them from the live counters to get
	 * per-period counts, then replaces them.
	 */
	private volatile long openedCountOld = 0;
	private volatile long closedCountOld = 0;
	private volatile long staleClosedCountOld = 0;
	private volatile long idleClosedCountOld = 0;
	private volatile long lifeClosedCountOld = 0;
	private volatile long errorClosedCountOld = 0;
	private volatile long poolClosedClosedCountOld = 0;

	/**
	 * Live cumulative counters, bumped by the increment methods from any thread and never reset by
	 * this class.
	 */
	private final AtomicLong openedCount = new AtomicLong();
	private final AtomicLong closedCount = new AtomicLong();
	private final AtomicLong staleClosedCount = new AtomicLong();
	private final AtomicLong idleClosedCount = new AtomicLong();
	private final AtomicLong lifeClosedCount = new AtomicLong();
	private final AtomicLong errorClosedCount = new AtomicLong();
	private final AtomicLong poolClosedClosedCount = new AtomicLong();

	public void incrementOpenedCount() {
		openedCount.incrementAndGet();
	}

	public void incrementClosedCount() {
		closedCount.incrementAndGet();
	}

	public void incrementStaleClosedCount() {
		staleClosedCount.incrementAndGet();
	}

	public void incrementIdleClosedCount() {
		idleClosedCount.incrementAndGet();
	}

	public void incrementLifeClosedCount() {
		lifeClosedCount.incrementAndGet();
	}

	public void incrementErrorClosedCount() {
		errorClosedCount.incrementAndGet();
	}

	public void incrementPoolClosedClosedCount() {
		poolClosedClosedCount.incrementAndGet();
	}

	/**
	 * Bumps the errorCount inherited from the base stats, not a counter declared here.
	 */
	public void incrementErrorCount() {
		errorCount.incrementAndGet();
	}

	@Override
	public MonitorDataRow getStatus() {
		MonitorDataRow row = super.getStatus();
		row.put("openedCount", openedCount.get());
		row.put("closedCount", closedCount.get());
		row.put("staleClosedCount", staleClosedCount.get());
		row.put("idleClosedCount", idleClosedCount.get());
		row.put("lifeClosedCount", lifeClosedCount.get());
		row.put("errorClosedCount", errorClosedCount.get());
		row.put("poolClosedClosedCount", poolClosedClosedCount.get());
		return row;
	}

	@Override
	public MonitorDataRow harvest(int[] newRanges) {
		// Each counter is read once, before the base harvest, so its delta and its new baseline
		// use the same value; increments after this read count in the next period.
		long openedCountNew = openedCount.get();
		long closedCountNew = closedCount.get();
		long staleClosedCountNew = staleClosedCount.get();
		long idleClosedCountNew = idleClosedCount.get();
		long lifeClosedCountNew = lifeClosedCount.get();
		long errorClosedCountNew = errorClosedCount.get();
		long poolClosedClosedCountNew = poolClosedClosedCount.get();

		MonitorDataRow row = super.harvest(newRanges);
		if (row != null) {
			// Example: openedCount was 10 at the last harvest and is 14 now, so the row gets 4 and
			// the baseline becomes 14.
			row.put("openedCount", openedCountNew - openedCountOld);
			row.put("closedCount", closedCountNew - closedCountOld);
			row.put("staleClosedCount", staleClosedCountNew - staleClosedCountOld);
			row.put("idleClosedCount", idleClosedCountNew - idleClosedCountOld);
			row.put("lifeClosedCount", lifeClosedCountNew - lifeClosedCountOld);
			row.put("errorClosedCount", errorClosedCountNew - errorClosedCountOld);
			row.put("poolClosedClosedCount", poolClosedClosedCountNew - poolClosedClosedCountOld);
		}

		// Baselines advance even when the base returns null, so that period's growth is dropped
		// rather than carried into the next row.
		openedCountOld = openedCountNew;
		closedCountOld = closedCountNew;
		staleClosedCountOld = staleClosedCountNew;
		idleClosedCountOld = idleClosedCountNew;
		lifeClosedCountOld = lifeClosedCountNew;
		errorClosedCountOld = errorClosedCountNew;
		poolClosedClosedCountOld = poolClosedClosedCountNew;

		return row;
	}
}
