/*
 * On each harvest, finds every Druid data source MBean on the platform MBean server. It copies a
 * fixed set of configuration and statistics attributes from each one into one MonitorDataRow, then
 * invokes resetStat on that MBean. Any exception ends the loop and is logged, and the rows
 * gathered so far are still returned.
 */
package com.rendarel.apm.plugin.druid.collector;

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
 * Druid 数据源指标数据汇总器
 *
 */
public class DruidDataSourceAggregator extends AbstractAggregator {

	private static final Logger LOGGER = LogFactory.getLogger();

	/**
	 * The trailing wildcard matches every MBean in the com.alibaba.druid domain with
	 * type=DruidDataSource, whatever its other key properties are.
	 */
	private static final String DRUID_DATA_SOURCE_OBJECT_NAME = "com.alibaba.druid:type=DruidDataSource,*";
	/**
	 * Empty argument and signature arrays for calling the no-argument resetStat operation.
	 */
	private static final Object[] EMPTY_PARAMS = new Object[0];
	private static final String[] EMPTY_SIGNATURE = new String[0];
	
	
	/**
	 * Only data sources registered on the platform MBean server are visible to harvest.
	 */
	private final MBeanServer server = ManagementFactory
			.getPlatformMBeanServer();

	@Override
	public List<MonitorDataRow> harvest() {
		List<MonitorDataRow> res = new ArrayList<MonitorDataRow>();
		try {
			// The null query expression applies no extra filter. If no MBean matches, an empty
			// list is returned.
			Set<ObjectName> druidDataSourceMBeans = server.queryNames(new ObjectName(DRUID_DATA_SOURCE_OBJECT_NAME), null);
			if (druidDataSourceMBeans == null || druidDataSourceMBeans.isEmpty()) {
				return res;
			}
			for (ObjectName druidDataSourceMBean : druidDataSourceMBeans) {
				MonitorDataRow row = new MonitorDataRow();
				// Attribute values are stored as JMX returns them. Only the four boolean
				// attributes pass through String.valueOf, so a null among those becomes the text
				// "null".
				row.add("url",server.getAttribute(druidDataSourceMBean, "Url"));
				row.add("dbType",server.getAttribute(druidDataSourceMBean, "DbType"));
				row.add("driverClassName",server.getAttribute(druidDataSourceMBean, "DriverClassName"));
				row.add("initialSize",server.getAttribute(druidDataSourceMBean, "InitialSize"));
				row.add("minIdle",server.getAttribute(druidDataSourceMBean, "MinIdle"));
				row.add("maxIdle",server.getAttribute(druidDataSourceMBean, "MaxIdle"));
				row.add("maxActive",server.getAttribute(druidDataSourceMBean, "MaxActive"));
				row.add("waitThreadCount",server.getAttribute(druidDataSourceMBean, "WaitThreadCount"));
				row.add("maxWaitThreadCount",server.getAttribute(druidDataSourceMBean, "MaxWaitThreadCount"));
				row.add("poolingCount",server.getAttribute(druidDataSourceMBean, "PoolingCount"));
				row.add("poolingPeak",server.getAttribute(druidDataSourceMBean, "PoolingPeak"));
				row.add("activeCount",server.getAttribute(druidDataSourceMBean, "ActiveCount"));
				row.add("activePeak",server.getAttribute(druidDataSourceMBean, "ActivePeak"));
				// The row key logicConnectCount takes its value from the ConnectCount attribute.
				row.add("logicConnectCount",server.getAttribute(druidDataSourceMBean, "ConnectCount"));
				row.add("maxWait",server.getAttribute(druidDataSourceMBean, "MaxWait"));
				row.add("removeAbandoned",String.valueOf(server.getAttribute(druidDataSourceMBean, "RemoveAbandoned")));
				row.add("removeAbandonedCount",server.getAttribute(druidDataSourceMBean, "RemoveAbandonedCount"));
				row.add("removeAbandonedTimeoutMillis",server.getAttribute(druidDataSourceMBean, "RemoveAbandonedTimeoutMillis"));
				row.add("testWhileIdle",String.valueOf(server.getAttribute(druidDataSourceMBean, "TestWhileIdle")));
				row.add("testOnBorrow",String.valueOf(server.getAttribute(druidDataSourceMBean, "TestOnBorrow")));
				row.add("testOnReturn",String.valueOf(server.getAttribute(druidDataSourceMBean, "TestOnReturn")));
				row.add("minEvictableIdleTimeMillis",server.getAttribute(druidDataSourceMBean, "MinEvictableIdleTimeMillis"));
				row.add("timeBetweenEvictionRunsMillis",server.getAttribute(druidDataSourceMBean, "TimeBetweenEvictionRunsMillis"));
				// Runs after every attribute has been read, so the row holds the values from
				// before the reset. If this invoke throws, the row is not added.
				server.invoke(druidDataSourceMBean, "resetStat", EMPTY_PARAMS, EMPTY_SIGNATURE);
				
				res.add(row);
			}

		} catch (Exception e) {
			// For example, if the third of five MBeans fails, the first two rows are returned and
			// the last two are never read.
			LOGGER.log(Level.SEVERE, "Druid harvest: collector monitor data error", e);
		}
		return res;
	}

	@Override
	public String getName() {
		return "dataSource";
	}
}
