/*
 * Before the hooked call runs, adds the agent's package pattern to the OSGi boot delegation
 * property of the configuration map passed as the first argument, so classes under that pattern
 * are loaded from the boot class loader. onStart edits that map in place, while onError and
 * onFinally do nothing.
 */
package com.rendarel.apm.plugin.felix.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class FelixClassLoaderInterceptor implements Interceptor {
	
	/**
	 * A trailing ".*" in boot delegation syntax matches every subpackage of the prefix.
	 */
	private static final String LUBAN_PACKAGE = "com.rendarel.*";
	
	@Override
	public Object[] onStart(Object object, Object[] arguments, String className, String methodName) {

		try{
			/* add lubanagent to boot class loader*/
			 Map configMap = (Map)arguments[0];
			 if(configMap == null){
				 configMap = new HashMap();
			 }
			 String v = (String)configMap.get("org.osgi.framework.bootdelegation");
			 // A missing, empty or whitespace-only value is replaced by the pattern alone.
			 if (StringUtils.isBlank(v)) {
				 configMap.put("org.osgi.framework.bootdelegation", LUBAN_PACKAGE);
			 } else if(!v.contains(LUBAN_PACKAGE)){
				 // Appends to the existing list, e.g. "sun.*" becomes "sun.*,com.rendarel.*"; the
				 // contains check stops repeated calls from adding it twice.
				 configMap.put("org.osgi.framework.bootdelegation", v+","+LUBAN_PACKAGE);
			 }
			 
				 
		}catch(Throwable t){
			// Any failure, such as a ClassCastException when the first argument is not a Map, is
			// logged here and not rethrown.
			LogFactory.getLogger().log(Level.WARNING, "FelixClassLoaderInterceptor onStart error:"+t.getMessage());
		}
		return null;
	}

	@Override
	public void onError(Object object, Object[] arguments, Throwable t,
			String className, String methodName) {
	}

	@Override
	public void onFinally(Object object, Object[] arguments, Object object2,
			String className, String methodName) {

	}

}
