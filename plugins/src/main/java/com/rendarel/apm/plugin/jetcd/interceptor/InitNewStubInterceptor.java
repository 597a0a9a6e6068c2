/*
 * After the intercepted method returns, tags its result with the etcd endpoints of the client
 * builder held in the intercepted object's first injected field. It saves them under "endpoints",
 * where ElectionRequestInterceptor reads them for a span tag. There is no enable check, so this
 * runs whether or not the collector is enabled.
 */
package com.rendarel.apm.plugin.jetcd.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.jetcd.JetcdUtils;

import io.etcd.jetcd.ClientBuilder;

public class InitNewStubInterceptor implements Interceptor {

  @Override
  public Object[] onStart(Object object, Object[] args,
                          String className, String methodName) {
    return new Object[0];
  }

  @Override
  public void onError(Object object, Object[] args,
                      Throwable e, String className, String methodName) {

  }

  @Override
  public void onFinally(Object object, Object[] args,
                        Object result, String className, String methodName) {
    try {
      // Results that cannot carry attributes are left untouched.
      if (result instanceof TransformAccess) {
        // The first injected field is expected to hold the builder, and a failed cast is caught
        // and logged below.
        ClientBuilder clientBuilder = (ClientBuilder)((AttributeAccess)object).getLopsFileds()[0];
        String endpoints = JetcdUtils.getEtcdEndpoints(clientBuilder);
        TransformAccessUtils.saveToLopsAttributeMap(result, "endpoints", endpoints);
      }
    } catch (Exception keepaliveOnStreamException) {
      LogFactory.getLogger().log(Level.SEVERE, "", keepaliveOnStreamException);
    }
  }
}
