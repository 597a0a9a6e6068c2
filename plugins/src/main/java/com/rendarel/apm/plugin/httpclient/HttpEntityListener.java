/*
 * Lists AbstractHttpEntity and HttpEntityWrapper with hasAttribute returning true. No transformer
 * methods are overridden here.
 */
package com.rendarel.apm.plugin.httpclient;

import com.rendarel.apm.bootstrap.NamedListener;

import java.util.HashSet;
import java.util.Set;

public class HttpEntityListener extends NamedListener {

	@Override
	public boolean hasAttribute() {
		return true;
	}

	@Override
	public Set<String> getClasses() {
		Set<String> set = new HashSet<>();
		set.add("org/apache/http/entity/AbstractHttpEntity");
		set.add("org/apache/http/entity/HttpEntityWrapper");
		return set;
	}

}
