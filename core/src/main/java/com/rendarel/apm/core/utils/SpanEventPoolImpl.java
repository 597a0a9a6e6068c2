/*
 * Lends reusable SpanEvent objects from a bounded commons-pool2 pool sized from the configured max
 * events in process. getInstance() lazily builds one shared instance; a configured max of 0
 * selects DummyPool, which allocates a fresh event per request and drops recycled ones. The get
 * overloads borrow an event and init it, or build a plain SpanEvent when the pool has none to
 * lend. recycle() hands an event back.
 */
package com.rendarel.apm.core.utils;

import com.rendarel.apm.bootstrap.config.AgentConfigManager;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.trace.ISpanEventPool;
import com.rendarel.apm.bootstrap.trace.SpanEvent;

import org.apache.commons.pool2.PoolUtils;
import org.apache.commons.pool2.impl.AbandonedConfig;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

public class SpanEventPoolImpl implements ISpanEventPool {

	/**
	 * Its implicit constructor still runs the private base constructor, so the pool fields are
	 * built from the same config value.
	 */
	static class DummyPool extends SpanEventPoolImpl {
		@Override
		public SpanEvent get(String traceId, String spanId, String domainId) {
			return new SpanEvent(traceId, spanId, domainId);
		}

		@Override
		public SpanEvent get(SpanEvent root) {
			return new SpanEvent(root);
		}

		@Override
		public void recycle(SpanEvent event) {
		}
	}

	public GenericObjectPool<SpanEvent> pool;

	// The configured max events in process.
	private int MAX = AgentConfigManager.getMaxEventsInProcess();
	// The max objects the pool may hold in total, capped at 10000.
	private int HIGH_WATER_LINE = Math.min(MAX * 2, 10000);
	// The max idle objects kept in the pool, capped at 100.
	private int LOW_WATER_LINE = Math.min(MAX / 2, 100);

	private static volatile SpanEventPoolImpl instance;

	public static SpanEventPoolImpl getInstance() {
		// Double-checked locking: the volatile field lets this unlocked read see a fully built
		// instance, and the second check under the lock keeps two threads from both creating one.
		if (instance == null) { // read 1st
			synchronized (SpanEventPoolImpl.class) {
				if (instance == null) {
					if (AgentConfigManager.getMaxEventsInProcess() == 0) {
						instance = new DummyPool();
						LogFactory.getLogger().severe("Create dummy pool");
					} else
						instance = new SpanEventPoolImpl();
				}
			}
		}
		return instance;
	}

	/**
	 * Field initializers run before this body. With a configured max of 3000, the pool allows 6000
	 * objects in total, keeps at most 100 idle, and prefill tries to create 3000.
	 */
	private SpanEventPoolImpl() {
		GenericObjectPoolConfig config = new GenericObjectPoolConfig();
		config.setMaxTotal(HIGH_WATER_LINE);
		// waiting for return is forbidden.
		config.setBlockWhenExhausted(false);
		config.setTestOnReturn(false);
		config.setMaxIdle(LOW_WATER_LINE);
		config.setMinEvictableIdleTimeMillis(60000);
		config.setTimeBetweenEvictionRunsMillis(1800000);

		pool = new GenericObjectPool<SpanEvent>(new SpanEventFactory(), config);

		// enable tracking abandoned objects
		AbandonedConfig ac = new AbandonedConfig();
		pool.setAbandonedConfig(ac);
		// warm up
		try {
			PoolUtils.prefill(pool, HIGH_WATER_LINE / 2);
		} catch (Exception e) {
			LogFactory.getLogger().severe("Failed to prefill pool");
		}
	}

	long last_error = System.currentTimeMillis();

	/**
	 * With blocking disabled, borrowObject throws at once when every object is lent out. The
	 * failure is logged at most once per 5 s, counted from last_error (which starts at
	 * construction time), and null is returned.
	 */
	private SpanEvent get() {
		SpanEvent ret = null;
		try {
			ret = pool.borrowObject();
		} catch (Exception e) {
			if (last_error < (System.currentTimeMillis() - 5000)) {
				LogFactory.getLogger().severe("Failed to borrow span event" + e.getMessage() + e.getCause());
				last_error = System.currentTimeMillis();
			}
		}
		return ret;
	}

	@Override
	public SpanEvent get(String traceId, String spanId, String domainId) {
		// A null here means the pool had nothing to lend, so the caller gets an event that did not
		// come from the pool.
		SpanEvent ret = get();
		if (ret != null)
			ret.init(traceId, spanId, domainId);
		else
			ret = new SpanEvent(traceId, spanId, domainId);

		return ret;
	}

	@Override
	public SpanEvent get(SpanEvent root) {
		SpanEvent ret = get();
		if (ret != null)
			ret.init(root);
		else
			ret = new SpanEvent(root);
		return ret;
	}

	@Override
	public void recycle(SpanEvent event) {
		// Any exception from returnObject, for example for an event this pool did not lend, is
		// logged and swallowed.
		try {
			pool.returnObject(event);
		} catch (Exception e) {
			LogFactory.getLogger().severe("Failed to return span event" + e.getMessage());
		}
	}
}
