/*
 * Mutable holder for one route's connection counts inside a pool: leased, pending, available and
 * maximum, keyed by a pool id and a route string. Setters store values as given with no checks, so
 * the counts stay 0 until set.
 */
package com.rendarel.apm.bootstrap.plugin.httpclient.collector;

/**
 * @Description:针对某个路由
 */
public class PoolRouteStats {

    /**
     * Boxed Integer, so it stays null until setPoolId runs, unlike the int counts.
     */
    private Integer poolId;	//对应池的id

    private String route;	//路由表
    
    private int leased;		//已经租借出去的连接
    
    private int pending;	//等待队列 
    
    private int available;	//空闲连接数
    
    private int max;		//可创建的最大连接数

	public Integer getPoolId() {
		return poolId;
	}

	public void setPoolId(Integer poolId) {
		this.poolId = poolId;
	}

	public String getRoute() {
		return route;
	}

	public void setRoute(String route) {
		this.route = route;
	}

	public int getLeased() {
		return leased;
	}

	public void setPending(int pending) {
		this.pending = pending;
	}

	public void setLeased(int leased) {
		this.leased = leased;
	}

	public int getPending() {
		return pending;
	}

	public int getAvailable() {
		return available;
	}

	public void setAvailable(int available) {
		this.available = available;
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

}
