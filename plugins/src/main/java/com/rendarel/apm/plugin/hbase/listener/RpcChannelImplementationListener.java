/*
 * Declares HBase's AbstractRpcClient and routes two callBlockingMethod overloads to
 * CallBlockingMethodInterceptor. The two share their first five parameter types; one ends in an
 * InetSocketAddress and the other in an Address.
 */
package com.rendarel.apm.plugin.hbase.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RpcChannelImplementationListener extends NamedListener {

	@Override
	public Set<String> getClasses() {

		Set<String> set = new HashSet<String>();
		set.add("org/apache/hadoop/hbase/ipc/AbstractRpcClient");
		return set;

	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {

		List<TransformerMethod> res = new ArrayList<TransformerMethod>();
		List<String> params = new ArrayList<String>();
		// The protobuf types are the relocated copies under org.apache.hbase.thirdparty, and
		// MethodDescriptor is nested, hence the $.
		params.add("org.apache.hbase.thirdparty.com.google.protobuf.Descriptors$MethodDescriptor");
		params.add("org.apache.hadoop.hbase.ipc.HBaseRpcController");
		params.add("org.apache.hbase.thirdparty.com.google.protobuf.Message");
		params.add("org.apache.hbase.thirdparty.com.google.protobuf.Message");
		params.add("org.apache.hadoop.hbase.security.User");
		params.add("java.net.InetSocketAddress");
		TransformerMethod callBlockingMethod = new TransformerMethod(
				"callBlockingMethod",
				params,
				"com.rendarel.apm.plugin.hbase.interceptor.CallBlockingMethodInterceptor");
		res.add(callBlockingMethod);
		// From HBase 2.3 on the server comes as an hbase.net.Address; the interceptor takes either as text
		List<String> addressParams = new ArrayList<String>(params.subList(0, 5));
		addressParams.add("org.apache.hadoop.hbase.net.Address");
		res.add(new TransformerMethod("callBlockingMethod", addressParams,
				"com.rendarel.apm.plugin.hbase.interceptor.CallBlockingMethodInterceptor"));
		return res;
	}

	/**
	 * Registers the HBase tag with CollectorManager, as the other listeners do.
	 */
	public void addTag() {


		CollectorManager.addTag("HBase");
	}

}
