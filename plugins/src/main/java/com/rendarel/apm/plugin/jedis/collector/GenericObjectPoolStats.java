/*
 * Reports one commons-pool2 GenericObjectPool's settings and live gauges, and turns its cumulative
 * created, destroyed and borrowed counters into per-harvest deltas. The pool is held through a
 * weak reference, so these stats do not keep a discarded pool alive. Once the pool has been
 * collected, harvest returns an empty row. getStatus follows the same path, so every call to
 * either method moves the delta baseline forward.
 */
package com.rendarel.apm.plugin.jedis.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.StatsBase;

import java.lang.ref.WeakReference;

import org.apache.commons.pool2.impl.GenericObjectPool;

public class GenericObjectPoolStats implements StatsBase{

	/**
	 * The empty reference means that a harvest before bind returns an empty row and never touches
	 * a pool.
	 */
	private WeakReference<GenericObjectPool> poolRef = new WeakReference<GenericObjectPool>(null);

	/**
	 * Cumulative counts seen at the previous harvest; the next delta is measured against these.
	 */
	private volatile long createdCountOld;
	private volatile long destroyedCountOld;
	private volatile long borrowedCountOld;

	/**
	 * Only the reference is replaced; the old baselines stay, so the first delta after a rebind is
	 * measured against the previous pool's last counts.
	 */
	void bind(GenericObjectPool genericObjectPool) {
		this.poolRef = new WeakReference<GenericObjectPool>(genericObjectPool);
	}

	@Override
	public MonitorDataRow getStatus() {
		return harvest();
	}

	@Override
	public MonitorDataRow harvest() {
		MonitorDataRow row = new MonitorDataRow();
		GenericObjectPool pool = this.poolRef.get();
		
		// keep the previous counters when the pool is gone, so the deltas stay zero
		long createdCountNew = null != pool ? pool.getCreatedCount() : createdCountOld;
		long destroyedCountNew = null != pool ? pool.getDestroyedCount() : destroyedCountOld;
		long borrowedCountNew = null != pool ? pool.getBorrowedCount() : borrowedCountOld;
		
		if(null != pool){
			row.put("maxTotal", pool.getMaxTotal());
			row.put("maxIdle", pool.getMaxIdle());
			row.put("minIdle", pool.getMinIdle());
			row.put("numActive", pool.getNumActive());
			row.put("numIdle", pool.getNumIdle());
			row.put("numWaiters", pool.getNumWaiters());
			// For example, if 10 objects had been created at the last harvest and 15 now,
			// createdCount is reported as 5.
			row.put("createdCount", createdCountNew - createdCountOld);
			row.put("destroyedCount", destroyedCountNew - destroyedCountOld);
			row.put("borrowedCount", borrowedCountNew - borrowedCountOld);
			row.put("maxWaitMillis", pool.getMaxWaitMillis());
			row.put("maxBorrowWaitTimeMillis", pool.getMaxBorrowWaitTimeMillis());
			row.put("meanActiveTimeMillis", pool.getMeanActiveTimeMillis());
			row.put("meanBorrowWaitTimeMillis", pool.getMeanBorrowWaitTimeMillis());
		}
		
		// Baselines are updated only after the row is built, so each delta covers exactly the
		// period since the previous call.
		createdCountOld = createdCountNew;
		destroyedCountOld = destroyedCountNew;
		borrowedCountOld = borrowedCountNew;

		return row;
	}

}
