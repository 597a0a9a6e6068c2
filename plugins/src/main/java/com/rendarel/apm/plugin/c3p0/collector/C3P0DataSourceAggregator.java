/*
 * Reports every C3P0 pool found on the platform MBean server as one row of settings and live
 * connection counts, read by JMX attribute name. Any failure stops the whole harvest and is
 * logged, and the rows built so far are returned.
 */
package com.rendarel.apm.plugin.c3p0.collector;

import com.rendarel.apm.bootstrap.collector.api.AbstractAggregator;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * C3P0数据源连接池监控收集器：收集C3P0数据源连接池的配置信息。
 * 
 */
public class C3P0DataSourceAggregator extends AbstractAggregator {

	private static final Logger LOGGER = LogFactory.getLogger();
	/**
	 * The trailing ",*" makes this a pattern: any bean in that domain with type=PooledDataSource
	 * matches, whatever other key properties it has.
	 */
	private static final String C3P0_DATA_SOURCE_OBJECT_NAME = "com.mchange.v2.c3p0:type=PooledDataSource,*";
	private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

	@Override
	public List<MonitorDataRow> harvest() {
		List<MonitorDataRow> res = new ArrayList<MonitorDataRow>();
		try {
			Set<ObjectName> c3p0DataSourceMBeans = server.queryNames(new ObjectName(C3P0_DATA_SOURCE_OBJECT_NAME),
					null);
			// When no pool matches, the result is an empty list, never null.
			if (c3p0DataSourceMBeans == null || c3p0DataSourceMBeans.isEmpty()) {
				return res;
			}
			for (ObjectName c3p0DataSourceMBean : c3p0DataSourceMBeans) {
				MonitorDataRow row = new MonitorDataRow();

				row.put("driverClass", server.getAttribute(c3p0DataSourceMBean, "driverClass"));
				// The pool's jdbcUrl attribute is reported under the key "url".
				row.put("url", server.getAttribute(c3p0DataSourceMBean, "jdbcUrl"));
				row.put("initialPoolSize", server.getAttribute(c3p0DataSourceMBean, "initialPoolSize"));
				row.put("minPoolSize", server.getAttribute(c3p0DataSourceMBean, "minPoolSize"));
				row.put("maxPoolSize", server.getAttribute(c3p0DataSourceMBean, "maxPoolSize"));
				row.put("numConnections", server.getAttribute(c3p0DataSourceMBean, "numConnections"));
				row.put("numBusyConnections", server.getAttribute(c3p0DataSourceMBean, "numBusyConnections"));
				row.put("numIdleConnections", server.getAttribute(c3p0DataSourceMBean, "numIdleConnections"));
				row.put("maxIdleTime", server.getAttribute(c3p0DataSourceMBean, "maxIdleTime"));
				row.put("idleConnectionTestPeriod",
						server.getAttribute(c3p0DataSourceMBean, "idleConnectionTestPeriod"));
				// The two test flags are turned into text: "true" or "false", or "null" if the
				// attribute is null.
				row.put("testConnectionOnCheckout",
						String.valueOf(server.getAttribute(c3p0DataSourceMBean, "testConnectionOnCheckout")));
				row.put("testConnectionOnCheckin",
						String.valueOf(server.getAttribute(c3p0DataSourceMBean, "testConnectionOnCheckin")));
				row.put("acquireRetryAttempts", server.getAttribute(c3p0DataSourceMBean, "acquireRetryAttempts"));
				row.put("acquireRetryDelay", server.getAttribute(c3p0DataSourceMBean, "acquireRetryDelay"));
				row.put("acquireIncrement", server.getAttribute(c3p0DataSourceMBean, "acquireIncrement"));

				// The row is added only after all fifteen attributes are read, so a pool whose
				// read fails leaves no partial row.
				res.add(row);
			}
		} catch (Exception e) {
			// The catch covers the loop as well. With three pools and a failing read on the second
			// one visited, one row is returned and the third pool is never read.
			LOGGER.log(Level.SEVERE, "C3P0 harvest: collector monitor data error", e);
		}

		return res;
	}

	/* (non-Javadoc)
	 * @see com.rendarel.apm.bootstrap.collector.api.AbstractAggregator#getName()
	 */
	@Override
	public String getName() {
		return "dataSource";
	}

}
