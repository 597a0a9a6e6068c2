/*
 * Marks the current span event, if any, as failed and records the throwable's message as both an
 * "Error" tag and the error reason.
 */
package com.rendarel.apm.bootstrap.plugin.connectionpool;

import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

public final class ConnectionPoolUtils {

	public static void setErrorMsg(Throwable e) {
		SpanEvent spanEvent = TraceCollector.getSpanEvent();
		// Without a span event on this thread, the error is dropped.
		if (spanEvent != null) {
			String errMsg = e.getMessage();
			spanEvent.setSpanError(true);
			spanEvent.addTag("Error", errMsg);
			spanEvent.setErrorReasons(errMsg);
		}
	}

}
