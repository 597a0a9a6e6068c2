/*
 * Instruments JedisSentinelPool by routing both initPool and initMaster, each taking a single
 * HostAndPort argument, to the same SentinelInitPoolInterceptor. Both the initial pool setup and
 * any later master initialisation therefore reach one interceptor. The internalPool field is
 * exposed in the same way as for JedisPool.
 */
package com.rendarel.apm.plugin.jedis;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JedisSentinelPoolListener extends NamedListener {

	@Override
	public Set<String> getClasses() {
		Set<String> set = new HashSet<String>();
		set.add("redis/clients/jedis/JedisSentinelPool");
		return set;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		// The lists are separate for each method even though their contents are the same, so
		// either list can change without affecting the other.
		List<String> paramList = new ArrayList<String>();
		paramList.add("redis.clients.jedis.HostAndPort");
		
		List<TransformerMethod> list = new ArrayList<TransformerMethod>();

		TransformerMethod initPool = new TransformerMethod("initPool", paramList,
				"com.rendarel.apm.plugin.jedis.interceptor.SentinelInitPoolInterceptor",
				false);

		list.add(initPool);
		
		List<String> initMasterParamList = new ArrayList<String>();
		initMasterParamList.add("redis.clients.jedis.HostAndPort");
		
		// initMaster shares its interceptor with initPool, so that interceptor must handle calls
		// from both methods.
		TransformerMethod initMaster = new TransformerMethod("initMaster", initMasterParamList,
				"com.rendarel.apm.plugin.jedis.interceptor.SentinelInitPoolInterceptor",
				false);

		list.add(initMaster);

		return list;
	}

	@Override
	public void addTag() {
		CollectorManager.addTag("Jedis");
		CollectorManager.addTag("Redis");
	}
	
	@Override
	public List<String> getFields(){
		List<String> fields = new ArrayList<String>();
		// This is the same field name that JedisPoolListener exposes.
		Collections.addAll(fields,"internalPool");
		return fields;
	}
}
