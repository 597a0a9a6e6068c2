/*
 * Lists the response writer classes of Tomcat and Jetty, whose character write methods are sent to
 * ResponseWriteInterceptor, and registers the Url tag. The two entries cover writing part of a
 * String and part of a char array, each followed by offset and length ints.
 */
package com.rendarel.apm.plugin.url;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ResponseWriteListener extends NamedListener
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
		set.add("org/apache/catalina/connector/CoyoteWriter");
		set.add("org/eclipse/jetty/server/HttpWriter");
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
		// String.class.getName gives java.lang.String, which matches the dotted form used for
		// parameter types elsewhere.
		params1.add(String.class.getName());
		params1.add(int.class.getName());
		params1.add(int.class.getName());

		TransformerMethod write1 = new TransformerMethod("write", params1,
				"com.rendarel.apm.plugin.url.interceptor.ResponseWriteInterceptor");
		list.add(write1);

		List<String> params2 = new ArrayList<String>();
		// Class.getName names char[] as [C, so this entry means write(char[], int, int).
		params2.add(char[].class.getName());
		params2.add(int.class.getName());
		params2.add(int.class.getName());

		TransformerMethod write2 = new TransformerMethod("write", params2,
				"com.rendarel.apm.plugin.url.interceptor.ResponseWriteInterceptor");
		list.add(write2);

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
