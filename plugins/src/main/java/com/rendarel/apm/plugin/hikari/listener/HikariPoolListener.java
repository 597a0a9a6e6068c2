/*
 * Does the same for the pool class HikariPool: its getConnection method is paired with
 * GetConnectionInterceptor, and the same "Hikari" tag is added.
 */
package com.rendarel.apm.plugin.hikari.listener;

import com.rendarel.apm.bootstrap.NamedListener;
import com.rendarel.apm.bootstrap.TransformerMethod;
import com.rendarel.apm.bootstrap.collector.CollectorManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HikariPoolListener extends NamedListener {
	@Override
	public Set<String> getClasses() {
		Set<String> set = new HashSet<String>();
		// The slash-separated internal name differs from the dotted interceptor name below.
		set.add("com/zaxxer/hikari/pool/HikariPool");
		return set;
	}

	@Override
	public List<TransformerMethod> getTransformerMethod() {
		List<TransformerMethod> list = new ArrayList<TransformerMethod>();
		List<String> params = new ArrayList<String>();
		TransformerMethod getConnection = new TransformerMethod("getConnection", params,
				"com.rendarel.apm.plugin.hikari.interceptor.GetConnectionInterceptor");
		list.add(getConnection);
		return list;
	}

	@Override
	public void addTag() {
		// The HikariDataSource listener adds the same tag, so both add "Hikari" to
		// CollectorManager.
		CollectorManager.addTag("Hikari");
	}
}
