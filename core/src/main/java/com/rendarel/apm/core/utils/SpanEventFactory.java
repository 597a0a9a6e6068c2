/*
 * Builds and resets SpanEvent objects for a commons-pool2 pool. create() makes an empty event and
 * wrap() puts it in the library's default holder. activateObject() calls clean() on the event each
 * time it is borrowed, before the pool hands it out.
 */
package com.rendarel.apm.core.utils;

import com.rendarel.apm.bootstrap.trace.SpanEvent;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

class SpanEventFactory extends BasePooledObjectFactory<SpanEvent> {
	@Override
	public SpanEvent create() throws Exception {
		return new SpanEvent();
	}

	@Override
	public PooledObject<SpanEvent> wrap(SpanEvent span) {
		return new DefaultPooledObject<SpanEvent>(span);
	}

	@Override
	public void activateObject(PooledObject<SpanEvent> p) throws Exception {
		SpanEvent span = p.getObject();
		span.clean();
		super.activateObject(p);
	}

	@Override
	public void passivateObject(PooledObject<SpanEvent> p) throws Exception {
		super.passivateObject(p);
	}

	@Override
	public void destroyObject(PooledObject<SpanEvent> p) throws Exception {
		super.destroyObject(p);
	}
}
