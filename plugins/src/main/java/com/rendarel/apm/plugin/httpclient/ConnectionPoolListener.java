/*
 * Tells the agent to instrument the pooling connection manager classes from both the
 * org.apache.http and org.apache.hc.client5 packages, and to apply ConnectionPoolInterceptor to
 * them. getClasses gives the class names in slash-separated internal form. getTransformerMethod
 * returns a single entry that has no method name or parameter list. addTag registers two tags with
 * CollectorManager.
 */
package com.rendarel.apm.plugin.httpclient;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConnectionPoolListener extends NamedListener{

	@Override
	public boolean hasAttribute() {
		return true;
	}

	@Override
	public void addTag() {
		CollectorManager.addTag("HttpClient");
		CollectorManager.addTag("ApacheHttpClient");
	}

	@Override
	public Set<String> getClasses() {
		Set<String> set = new HashSet<>();
		set.add("org/apache/http/impl/conn/PoolingHttpClientConnectionManager");
		
		set.add("org/apache/hc/client5/http/impl/io/PoolingHttpClientConnectionManager");
		return set;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> list=new ArrayList<>();
		// Both the method name and the parameter list are passed as null. The final flag is true,
		// unlike the three-argument form used by the other listeners.
		TransformerMethod constructor=new TransformerMethod(null, null, "com.rendarel.apm.plugin.httpclient.interceptor.ConnectionPoolInterceptor",true);
		list.add(constructor);
		
		return list;
	}

}
