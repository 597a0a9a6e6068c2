/*
 * Process-wide list of sessions whose registration also hands out ids from a separate counter, so
 * the first accepted session gets 1, the second 2, and so on.
 */
package com.rendarel.apm.plugin.cassandra3;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * 用以缓存创建的Session
 *
 */
public class SessionHolder {

	private static final CopyOnWriteArrayList<Object> holder = new CopyOnWriteArrayList<>();

	private static final AtomicInteger num = new AtomicInteger(0);

	/**
	 * 最多注册10个，返回-1代表注册失败
	 */
	public static int register(Object session) {
		if (holder.size() < 10) {
			holder.add(session);
			return num.incrementAndGet();
		} else {
			return -1;
		}
	}

	public static CopyOnWriteArrayList<Object> getSessionList() {
		return holder;
	}

}
