/*
 * Sends the rows captured for a MariaDB result set once its close method returns. This happens
 * only when the collector is enabled and body detail is on. The ResultSetAttribute stored on the
 * instance supplies the span event and the rows gathered by ResultSetNextInterceptor, which are
 * attached as a tag before the span event is sent.
 */
package com.rendarel.apm.plugin.mariadb.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.bootstrap.plugin.sql.collector.ResultSetAttribute;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import java.util.List;

public class ResultSetCloseInterceptor implements Interceptor {

	@Override
	public Object[] onStart(Object thisObject, Object[] args, String className, String methodName) {

		return new Object[0];
	}

	@Override
	public void onError(Object thisObject, Object[] args, Throwable throwable, String className, String methodName) {

	}

	@Override
	public void onFinally(Object thisObject, Object[] args, Object result, String className, String methodName) {
		try {
			if (MysqlCollector.INSTANCE.isEnable()) {
				if (thisObject instanceof TransformAccess && MysqlCollector.CONFIG.isBodyDetail()) {
					ResultSetAttribute attribute = (ResultSetAttribute) ((TransformAccess) thisObject).getLopsAttribute();
					// Clearing the attribute after sending means a second close finds null and
					// sends nothing.
					if (attribute != null) {
						SpanEvent spanEvent = attribute.getSpanEvent();
						List<String[]> data = attribute.getResultData();
						spanEvent.addMysqlResultTag("mysqlResult", data);
						TraceCollector.sendSpanEvent(spanEvent);
						((TransformAccess) thisObject).setLopsAttribute(null);
					}
				}
			}
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
	}

}
