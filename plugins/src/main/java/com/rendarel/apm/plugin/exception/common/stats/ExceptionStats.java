/*
 * Counts log errors for one key and keeps the message, stack trace and trace id of the first error
 * in each harvest window. harvest reports the increase in count since the last harvest and clears
 * the sample, so the next error becomes the new sample. getStatus reads the same fields without
 * resetting them.
 */
package com.rendarel.apm.plugin.exception.common.stats;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.StatsBase;
import com.rendarel.apm.bootstrap.config.ConfigManager;
import com.rendarel.apm.bootstrap.utils.ExceptionUtil;
import com.rendarel.apm.plugin.exception.common.collector.ExceptionStatsAggregator;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class ExceptionStats implements StatsBase
{
	private AtomicInteger count = new AtomicInteger(0);
	private AtomicLong messageTime = new AtomicLong(0L);
	private AtomicReference<String> message = new AtomicReference<String>();
	private AtomicReference<String> stackTrace = new AtomicReference<String>();
	private final AtomicReference<String> errorTraceId = new AtomicReference<String>();
	/**
	 * Count at the previous harvest. It is a plain int, unlike the atomic fields.
	 */
	private int countLast = 0;

	public void onLog(Object value, Throwable throwable) {
		count.getAndIncrement();
		// A messageTime of zero means no sample has been taken in this window, so only the first
		// call in a window captures one. The message comes from value's toString, or else from the
		// throwable.
		if(messageTime.get()==0L){
			long now = System.currentTimeMillis();
			//以第一个为准
			messageTime.set(now);
			String msg = null;
			if (value == null) {
				if (throwable != null) {
					msg = throwable.getMessage();
				}
			} else {
				msg = value.toString();
			}
			message.set(msg);
			if(throwable!=null){
				// A stack trace is stored only when a throwable is given; the hide setting is
				// passed through.
				String trace = ExceptionUtil.getThrowableStackTrace(throwable, ConfigManager.isHideExceptionMessage());
				stackTrace.set(trace);
			}
		}
	}
	
	@Override
	public MonitorDataRow getStatus() {
		MonitorDataRow row = new MonitorDataRow();
		row.put(ExceptionStatsAggregator.tag_count, count.get());
		row.put(ExceptionStatsAggregator.tag_message, message.get());
		row.put(ExceptionStatsAggregator.tag_stackTrace, stackTrace.get());
		row.put("errorTraceId", errorTraceId.get());
		return row;
	}
	

	@Override
	public MonitorDataRow harvest() {
		int current = count.get();
		// For count 12 and countLast 7, the row reports 5 and countLast becomes 12. When nothing
		// is new it returns null and the sample is kept.
		int countHarvest = current-countLast;
		
		if(countHarvest<=0){
			return null;
		}

		countLast = current;
		MonitorDataRow row = new MonitorDataRow();
		// Resetting to zero lets the next onLog capture a fresh sample.
		messageTime.set(0L);
		row.put(ExceptionStatsAggregator.tag_count, countHarvest);
		row.put(ExceptionStatsAggregator.tag_message, message.getAndSet(null));
		row.put(ExceptionStatsAggregator.tag_stackTrace, stackTrace.getAndSet(null));
		row.put("errorTraceId", errorTraceId.getAndSet(null));
		return row;
	}


	/**
	 * Keeps the first non-null id until harvest clears it.
	 */
	public void setErrorTraceId(String errorTraceId){
		if(this.errorTraceId.get() == null && errorTraceId != null){
			this.errorTraceId.set(errorTraceId);
		}
	}	
}
