/*
 * Reports the settings and live usage of every DBCP BasicDataSource registered with the platform
 * JMX server, one row per data source. harvest queries the server with a name pattern and copies
 * sixteen attributes of each match into a row, and getName labels the result as dataSource. Data
 * sources that are not registered as MBeans do not appear.
 */
package com.rendarel.apm.plugin.dbcp.collector;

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

public class DbcpDataSourceAggregator extends AbstractAggregator {


    private static final Logger LOGGER = LogFactory.getLogger();
    
    private final static String DBCP_DATA_SOURCE_OBJECT_NAME = "org.apache.commons.dbcp2:name=*,type=BasicDataSource";
    /**
     * Held for the aggregator's lifetime and queried again on every harvest.
     */
    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

    @Override
    public List<MonitorDataRow> harvest() {
    	List<MonitorDataRow> res = new ArrayList<MonitorDataRow>();
        try {

            // The pattern matches names in the org.apache.commons.dbcp2 domain with exactly the
            // keys name, of any value, and type=BasicDataSource. A null query adds no further
            // filter, and the returned set has no defined order, so the order of rows can vary
            // between harvests.
            Set<ObjectName> dbcpDataSourceMBeans = server.queryNames(new ObjectName(DBCP_DATA_SOURCE_OBJECT_NAME), null);
            if (dbcpDataSourceMBeans == null || dbcpDataSourceMBeans.isEmpty()) {
                return res;
            }

            for (ObjectName dbcpDataSourceMBean : dbcpDataSourceMBeans) {
            	MonitorDataRow row = new MonitorDataRow();
            	// Numeric and string attributes are stored as the objects JMX returns.
            	row.put("url", this.server.getAttribute(dbcpDataSourceMBean, "Url"));
            	row.put("driverClassName", this.server.getAttribute(dbcpDataSourceMBean, "DriverClassName"));
            	row.put("initialSize", this.server.getAttribute(dbcpDataSourceMBean, "InitialSize"));
            	row.put("minIdle", this.server.getAttribute(dbcpDataSourceMBean, "MinIdle"));
            	row.put("maxIdle", this.server.getAttribute(dbcpDataSourceMBean, "MaxIdle"));
            	row.put("maxTotal", this.server.getAttribute(dbcpDataSourceMBean, "MaxTotal"));
            	row.put("numActive", this.server.getAttribute(dbcpDataSourceMBean, "NumActive"));
            	row.put("numIdle", this.server.getAttribute(dbcpDataSourceMBean, "NumIdle"));
            	row.put("maxWaitMillis", this.server.getAttribute(dbcpDataSourceMBean, "MaxWaitMillis"));
            	// The five boolean flags are turned into text with String.valueOf, so a true flag
            	// is stored as "true" and a null one as "null".
            	row.put("testOnCreate", String.valueOf(this.server.getAttribute(dbcpDataSourceMBean, "TestOnCreate")));
            	row.put("testOnBorrow", String.valueOf(this.server.getAttribute(dbcpDataSourceMBean, "TestOnBorrow")));
            	row.put("testWhileIdle", String.valueOf(this.server.getAttribute(dbcpDataSourceMBean, "TestWhileIdle")));
            	row.put("timeBetweenEvictionRunsMillis", this.server.getAttribute(dbcpDataSourceMBean, "TimeBetweenEvictionRunsMillis"));
            	row.put("removeAbandonedOnBorrow", String.valueOf(this.server.getAttribute(dbcpDataSourceMBean, "RemoveAbandonedOnBorrow")));
            	row.put("removeAbandonedOnMaintenance", String.valueOf(this.server.getAttribute(dbcpDataSourceMBean, "RemoveAbandonedOnMaintenance")));
            	row.put("removeAbandonedTimeout", this.server.getAttribute(dbcpDataSourceMBean, "RemoveAbandonedTimeout"));
            	res.add(row);
            }

        } catch (Exception e) {
            // Any failure, such as a missing attribute, stops the loop and is only logged. Rows
            // finished before it are still returned, so a partial list is possible.
            LOGGER.log(Level.SEVERE, "DBCP harvest: collector monitor data error", e);
        }
        
        return res;
    }

    @Override
    public String getName() {
        return "dataSource";
    }
}
