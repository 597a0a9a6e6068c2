/*
 * After a result set closes, and only when body detail is enabled, takes the ResultSetAttribute
 * held on the result. It attaches the attribute's sampled rows to its span event under mysqlResult
 * and sends that span event. ResultSetNextInterceptor fills the same attribute while the result is
 * read.
 */
package com.rendarel.apm.plugin.mariadb3.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.bootstrap.plugin.sql.collector.ResultSetAttribute;
import com.rendarel.apm.bootstrap.trace.SpanEvent;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import java.util.List;

/**
 * ResultSet close
 *
 */
public class ResultSetCloseInterceptor implements Interceptor {

  public ResultSetCloseInterceptor() {
    super();
  }


  @Override
  public Object[] onStart(Object thisObject, Object[] args, String className, String methodName) {

    return new Object[0];
  }

  @Override
  public void onError(Object thisObject, Object[] args, Throwable e, String className,
      String methodName) {

  }

  @Override
  public void onFinally(Object thisObject, Object[] args, Object result, String className,
      String methodName) {
    try {
      if (MysqlCollector.INSTANCE.isEnable() && thisObject instanceof TransformAccess) {
        // 是否采集body数据
        if (MysqlCollector.CONFIG.isBodyDetail()) {
          ResultSetAttribute resultSetAttribute =
              (ResultSetAttribute) ((TransformAccess) thisObject).getLopsAttribute();
          // Null when no attribute was ever attached to this result, or when an earlier close
          // already sent it.
          if (resultSetAttribute != null) {
            // The span event and rows come from the same attribute object that the next
            // interceptor appended to.
            SpanEvent spanEvent = resultSetAttribute.getSpanEvent();
            List<String[]> data = resultSetAttribute.getResultData();
            spanEvent.addMysqlResultTag("mysqlResult", data);
            // The span event is sent only here, so rows read after close are never included.
            TraceCollector.sendSpanEvent(spanEvent);
            // 置空，防止数据重发
            ((TransformAccess) thisObject).setLopsAttribute(null);
          }


        }
      }
    } catch (Exception ex) {
      LogFactory.getLogger().log(Level.SEVERE, "", ex);
    }
  }



}
