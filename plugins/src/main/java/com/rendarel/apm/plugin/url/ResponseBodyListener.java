/*
 * Lists the response output stream classes of Tomcat and Jetty, whose write methods are sent to
 * ResponseBodyInterceptor, and registers the Url tag. Two write forms are listed: a byte array
 * with offset and length, and a single int.
 */
package com.rendarel.apm.plugin.url;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ResponseBodyListener extends NamedListener
{

	/**
	 * 设置要字节码增强的类名，用于在类装载过程中的判断
	 * 
	 * @return 要字节码增强的类列表
	 */
	@Override
	public Set<String> getClasses()
	{
		Set<String> set = new HashSet<String>();
		set.add("org/apache/catalina/connector/CoyoteOutputStream");
		set.add("org/eclipse/jetty/server/HttpOutput");
		return set;
	}

	/**
	 * 设置要字节码增强的类及其方法、参数，用于字节码增强
	 * 
	 * @return 要字节码增强的类及其方法、参数列表
	 */
	@Override
	public List<TransformerMethod> getTransformerMethod()
	{
		List<TransformerMethod> list = new ArrayList<TransformerMethod>();

		// 定义要被字节码增强的类及其方法和参数

		List<String> params1 = new ArrayList<String>();
		// Names come from Class.getName, so this entry reads [B, int, int, which matches
		// write(byte[], int, int).
		params1.add(byte[].class.getName());
		params1.add(int.class.getName());
		params1.add(int.class.getName());

		TransformerMethod write1 = new TransformerMethod("write", params1,
				"com.rendarel.apm.plugin.url.interceptor.ResponseBodyInterceptor");
		list.add(write1);

		List<String> params2 = new ArrayList<String>();
		// A separate list is built because each TransformerMethod carries its own parameter list.
		// This one has only int, for write(int).
		params2.add(int.class.getName());
		TransformerMethod write3 = new TransformerMethod("write", params2,
				"com.rendarel.apm.plugin.url.interceptor.ResponseBodyInterceptor");
		list.add(write3);
		
		return list;
	}

	/**
	 * 添加要统计的标签
	 */
	@Override
	public void addTag()
	{
		CollectorManager.addTag("Url");
	}

}
