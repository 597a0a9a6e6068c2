/*
 * Declares what to instrument in Commons DBCP 2's BasicDataSource: it names that class as the
 * target and pairs its getConnection method with an interceptor class given by name. It also
 * registers the DBCP tag with CollectorManager and lists one field name, dataSource.
 */
package com.rendarel.apm.plugin.dbcp.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BasicDataSourceListener extends NamedListener {

	@Override
	public Set<String> getClasses() {
		Set<String> set = new HashSet<String>();
		// The target is written in JVM internal form with slashes, while the interceptor class
		// below uses dotted package notation.
		set.add("org/apache/commons/dbcp2/BasicDataSource");
		return set;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> list = new ArrayList<TransformerMethod>();
        List<String> params = new ArrayList<String>();
		TransformerMethod getConnection = new TransformerMethod("getConnection", params, "com.rendarel.apm.plugin.dbcp.interceptor.GetConnectionInterceptor");
		list.add(getConnection);
		
		return list;
	}

	@Override
	public void addTag() {
		CollectorManager.addTag("DBCP");
	}

	@Override
	public List<String> getFields() {
		List<String> res = new ArrayList<String>(1);
        res.add("dataSource");
        return res;
	}

}
