/*
 * Marks the driver's Cluster class for instrumentation and tags data as Cassandra, but hooks no
 * methods of it.
 */
package com.rendarel.apm.plugin.cassandra3.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClusterListener extends NamedListener {
	
	@Override
	public Set<String> getClasses() {
		Set<String> classes = new HashSet<String>();
		classes.add("com/datastax/driver/core/Cluster");
		return classes;
	} 

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		// An empty list means Cluster is only tracked, not intercepted.
		return Collections.emptyList();
	}
	

	@Override
	public void addTag() {
		CollectorManager.addTag("Cassandra");
	}

}
