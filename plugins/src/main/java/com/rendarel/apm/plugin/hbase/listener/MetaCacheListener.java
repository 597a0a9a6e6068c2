/*
 * Declares HBase's MetaCache with no intercepted methods, exposing only its cachedServers field
 * and tagging it as HBase.
 */
package com.rendarel.apm.plugin.hbase.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MetaCacheListener extends NamedListener {


	public MetaCacheListener() {
	}

	@Override
	public Set<String> getClasses() {

		Set<String> set = new HashSet<String>();
		set.add("org/apache/hadoop/hbase/client/MetaCache");
		return set;

	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		// Returns a new, mutable empty list on each call, unlike the shared immutable
		// Collections.emptyList.
		return new ArrayList<TransformerMethod>();
	}

	@Override
	public List<String> getFields() {
		// singletonList returns an immutable one-element list.
		return Collections.singletonList("cachedServers");
	}


	@Override
	public void addTag() {

		CollectorManager.addTag("HBase");
	}

}
