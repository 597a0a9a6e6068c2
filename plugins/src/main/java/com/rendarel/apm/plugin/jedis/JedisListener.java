/*
 * Instruments both BinaryJedis and Jedis with two interceptors. One is a constructor interceptor.
 * The other is a general command interceptor that names no method and instead receives
 * RedisTransformHelper.NOT_INTERCEPTOR_METHOD_NAMES, so the method names involved are kept in that
 * helper.
 */
package com.rendarel.apm.plugin.jedis;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;
import com.rendarel.apm.plugin.redis.collector.commons.RedisTransformHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JedisListener extends NamedListener {

	@Override
	public Set<String> getClasses() {
		Set<String> set = new HashSet<String>();
		set.add("redis/clients/jedis/BinaryJedis");
		// The base class and its subclass are listed separately, so methods declared on either
		// class are transformed.
		set.add("redis/clients/jedis/Jedis");
		return set;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> list = new ArrayList<TransformerMethod>();

		TransformerMethod constructor = new TransformerMethod("constructor", null,
				"com.rendarel.apm.plugin.jedis.interceptor.JedisConstructorInterceptor",
				true);

		list.add(constructor);

		// The method name is null here, so the name list from the helper decides which methods
		// this entry covers.
		TransformerMethod singleCallMethods = new TransformerMethod(null,
				"com.rendarel.apm.plugin.jedis.interceptor.JedisSingleCallInterceptor",
				RedisTransformHelper.NOT_INTERCEPTOR_METHOD_NAMES,
				true);
		list.add(singleCallMethods);

		return list;
	}

	@Override
	public boolean hasAttribute() {
		return true;
	}

	@Override
	public void addTag() {
		CollectorManager.addTag("Jedis");
		CollectorManager.addTag("Redis");
	}
}
