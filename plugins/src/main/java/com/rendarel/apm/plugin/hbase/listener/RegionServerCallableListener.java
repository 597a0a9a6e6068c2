/*
 * Declares HBase's RegionServerCallable and exposes its connection field. It routes call(int) to
 * RegionServerCallInterceptor, which keeps the callable in HBaseContext while the call runs.
 */
package com.rendarel.apm.plugin.hbase.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RegionServerCallableListener extends NamedListener {

	@Override
	public Set<String> getClasses() {

		Set<String> set = new HashSet<String>();
		set.add("org/apache/hadoop/hbase/client/RegionServerCallable");
		return set;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {

		List<TransformerMethod> res = new ArrayList<TransformerMethod>();

		List<String> params = new ArrayList<String>();
		// int.class.getName() yields int, so this entry names the call overload that takes a
		// single int.
		params.add(int.class.getName());
		TransformerMethod call = new TransformerMethod("call", params,
				"com.rendarel.apm.plugin.hbase.interceptor.RegionServerCallInterceptor");

		res.add(call);
		return res;
	}

	@Override
	public List<String> getFields() {

		// A fixed-size list with one element.
		return Arrays.asList("connection");
	}

	@Override
	public void addTag() {


		CollectorManager.addTag("HBase");
	}
}
