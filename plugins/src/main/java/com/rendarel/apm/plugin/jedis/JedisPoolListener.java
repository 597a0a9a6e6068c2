/*
 * Hooks the JedisPool constructor so that JedisPoolConstructorInterceptor runs when each pool is
 * built. The pool's internalPool field is exposed so that its statistics can be read, and the
 * Jedis and Redis tags are added.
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

public class JedisPoolListener extends NamedListener {

	@Override
	public Set<String> getClasses() {
		Set<String> set = new HashSet<String>();
		set.add("redis/clients/jedis/JedisPool");
		return set;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> list = new ArrayList<TransformerMethod>();

		// A null parameter list passed with the "constructor" name is how this entry selects the
		// constructor.
		TransformerMethod constructor = new TransformerMethod("constructor", null,
				"com.rendarel.apm.plugin.jedis.interceptor.JedisPoolConstructorInterceptor",
				true);

		list.add(constructor);

		return list;
	}

	@Override
	public List<String> getFields(){
		List<String> fields = new ArrayList<String>();
		// Only internalPool is exposed; it is the object pool whose statistics are read.
		Collections.addAll(fields,"internalPool");
		return fields;
	}
	@Override
	public void addTag() {
		CollectorManager.addTag("Jedis");
		CollectorManager.addTag("Redis");
	}
}
