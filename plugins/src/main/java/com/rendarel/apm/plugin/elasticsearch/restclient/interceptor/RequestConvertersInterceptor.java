/*
 * Runs after an intercepted endpoint-building call returns and copies its index, type and id
 * arguments into the INDEX_LOCAL, TYPE_LOCAL and ID_LOCAL thread-locals of EsUtils. Later code on
 * the same thread can read them there. It acts only when the collector is enabled and
 * isRestClientHighThanOrEqualTo63 returns true. The argument layout decides which values are set.
 */
package com.rendarel.apm.plugin.elasticsearch.restclient.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.StringUtils;
import com.rendarel.apm.plugin.elasticsearch.restclient.EsUtils;
import com.rendarel.apm.plugin.elasticsearch.restclient.collector.EsRestClientCollector;

public class RequestConvertersInterceptor  implements Interceptor {
	
	@Override
	public Object[] onStart(Object invokeObject, Object[] args, String className, String methodName) {
		return new Object[0];
	}

	@Override
	public void onError(Object invokeObject, Object[] args, Throwable t, String className, String methodName) {

	}

	@Override
	public void onFinally(Object invokeObject, Object[] args, Object returnValue, String className, String methodName) {
		try {
			if (!EsRestClientCollector.INSTANCE.isEnable()) {
				return;
			}
			
			// The thread-locals are cleared before any are set. A field that the branches below
			// leave unset is then empty, instead of keeping a value from an earlier call on this
			// thread.
			if (EsRestClientCollector.isRestClientHighThanOrEqualTo63()) {
				// clear first
				EsUtils.clearUrlInfoLocals();

                // A String first argument matches the all-String endpoint overloads registered for
                // this hook, which take three or four parameters. So args[1] and args[2] exist,
                // and any fourth argument is ignored.
                if (args[0] instanceof String) {
                    String index = (String) args[0];
                    String type = (String) args[1];
                    String id = (String) args[2];
                    EsUtils.INDEX_LOCAL.set(index);
                    EsUtils.TYPE_LOCAL.set(type);
                    EsUtils.ID_LOCAL.set(id);
                } else if (args[0] instanceof String[]) {
					int len = args.length;
					String[] indices = (String[]) args[0];
					String index = StringUtils.join(",", indices);
					EsUtils.INDEX_LOCAL.set(index);
					
					// This traces the String[] overloads. For (String[], String[], String), the
					// types array is joined. For (String[], String, String), args[2] is taken as
					// the type. For (String[]), (String[], String) and (String[], String,
					// String[]), no type is set and only the index is set.
					if (len > 1 && args[1] instanceof String[]){
						String[] types = (String[]) args[1];
						String type = StringUtils.join(",", types);
						EsUtils.TYPE_LOCAL.set(type);
					} else if (len > 2 && args[2] instanceof String) {
						String type = (String) args[2];
						EsUtils.TYPE_LOCAL.set(type);
					}
				}
			}
			
		} catch (Exception requestConversionException) {
			LogFactory.getLogger().log(Level.SEVERE, "", requestConversionException);
		}

	}
}
