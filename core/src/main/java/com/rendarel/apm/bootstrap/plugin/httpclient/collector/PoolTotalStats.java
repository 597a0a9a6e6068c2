/*
 * Holds connection counts for a whole pool: leased, pending, available and maximum, tagged only by
 * pool id and with no route. Values are stored as given, and nothing keeps them consistent with
 * each other.
 */
package com.rendarel.apm.bootstrap.plugin.httpclient.collector;

/**
 *
 * @Description:针对于整个连接池
 */
public class PoolTotalStats{
	/**
	 * Boxed, so it is null until setPoolId runs, while the int counts start at 0.
	 */
	private Integer poolId;
	
	private int leased;		//已经租借出去的连接数
	
	private int pending;	//等待队列
	
	private int available;	//空闲连接数
	
	private int max;		//可创建的最大连接数
	
	public void setPoolId( Integer poolId )
	{
	    this.poolId = poolId;
	}
	
	public Integer getPoolId()
	{
	    return this.poolId;
	}

	public int getLeased() {
		return leased;
	}

	public void setLeased(int leased) {
		this.leased = leased;
	}

	public int getPending() {
		return pending;
	}

	public void setPending(int pending) {
		this.pending = pending;
	}

	public int getAvailable() {
		return available;
	}

	public int getMax() {
		return max;
	}

	public void setAvailable(int available) {
		this.available = available;
	}

	public void setMax(int max) {
		this.max = max;
	}
}
