/*
 * Describes how the Jedis cluster slot cache class is instrumented: which class to target, which
 * methods to intercept, which fields to expose and which tags to add. discoverClusterNodesAndSlots
 * and renewClusterSlots both take a single Jedis argument, and both go to the same
 * RenewClusterSlotsInterceptor. A change to that interceptor therefore affects both the first
 * discovery of nodes and every later renewal.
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

public class JedisClusterInfoCacheListener extends NamedListener {

	@Override
	public Set<String> getClasses() {
		Set<String> set = new HashSet<String>();
		// The class is named with slashes, while the parameter types below use dotted names; each
		// list must keep its own form to match.
		set.add("redis/clients/jedis/JedisClusterInfoCache");
		return set;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> list = new ArrayList<TransformerMethod>();
		
		List<String> initializeSlotsCachePramList = new ArrayList<String>();
		initializeSlotsCachePramList.add("redis.clients.jedis.Jedis");
		
		TransformerMethod clusterNodesAndSlots = new TransformerMethod("discoverClusterNodesAndSlots", initializeSlotsCachePramList,
				"com.rendarel.apm.plugin.jedis.interceptor.RenewClusterSlotsInterceptor",
				false);
		// The second method reuses the same interceptor class as the first, so they must stay in
		// step.
		list.add(clusterNodesAndSlots);

		List<String> renewClusterSlotsPramList = new ArrayList<String>();
		renewClusterSlotsPramList.add("redis.clients.jedis.Jedis");
		
		TransformerMethod renewClusterSlots = new TransformerMethod("renewClusterSlots", renewClusterSlotsPramList,
				"com.rendarel.apm.plugin.jedis.interceptor.RenewClusterSlotsInterceptor",
				false);
		list.add(renewClusterSlots);
		
		return list;
	}

	@Override
	public boolean hasAttribute() {
		return true;
	}

	@Override
	public List<String> getFields(){
		List<String> fields = new ArrayList<String>();
		// These two field names on the target class are listed because hasAttribute returns true.
		Collections.addAll(fields,"nodes","slots");
		return fields;
	}

	@Override
	public void addTag() {
		// Each call adds both tags again.
		CollectorManager.addTag("Jedis");
		CollectorManager.addTag("Redis");
	}
}
