/*
 * Lists the request input stream classes of Tomcat and Jetty, whose read methods are sent to
 * PostBodyInterceptor, and registers the Url tag. One list of three read signatures applies to
 * both classes: a buffer with offset and length, a single byte, and a whole buffer.
 */
package com.rendarel.apm.plugin.url;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PostBodyListener extends NamedListener
{
	/**
	 * 设置要字节码增强的类名，用于在类装载过程中的判断
	 * 
	 * @return 要字节码增强的类列表
	 */
	public Set<String> getClasses()
	{
		Set<String> set = new HashSet<String>();
		set.add("org/apache/catalina/connector/CoyoteInputStream");
		set.add("org/eclipse/jetty/server/HttpInput");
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
        // Class.getName gives JVM names, so byte[] appears as [B and int as int. This entry
        // therefore means read(byte[], int, int).
        params1.add(byte[].class.getName());
        params1.add(int.class.getName());
        params1.add(int.class.getName());

        TransformerMethod read1 = new TransformerMethod("read", params1, "com.rendarel.apm.plugin.url.interceptor.PostBodyInterceptor");
        list.add(read1);
		
        // An empty parameter list stands for the no-argument read().
        TransformerMethod read2 = new TransformerMethod("read", new ArrayList<String>(), "com.rendarel.apm.plugin.url.interceptor.PostBodyInterceptor");
        list.add(read2);
        
        List<String> params3 = new ArrayList<String>();
        params3.add(byte[].class.getName());
        TransformerMethod read3 = new TransformerMethod("read", params3, "com.rendarel.apm.plugin.url.interceptor.PostBodyInterceptor");
        list.add(read3);
        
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
