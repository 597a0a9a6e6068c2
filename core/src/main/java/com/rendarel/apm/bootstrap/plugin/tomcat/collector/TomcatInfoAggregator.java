/*
 * Looks up Tomcat's serverInfo string through the platform MBean server and keeps it as
 * "tomcatVersion" in one shared row. obtainVersion stops querying after a success or after
 * RETRY_TIME caught failures. constructItemRow returns the cached row once the version is found
 * and null once retries are used up; otherwise it makes one more attempt.
 */
package com.rendarel.apm.bootstrap.plugin.tomcat.collector;

import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.collector.api.NonePrimaryKeyAggregator;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Tomcat info data Aggregator.
 */
public class TomcatInfoAggregator extends NonePrimaryKeyAggregator {
	
	/**
	 * MAX retry times
	 */
	private static final int RETRY_TIME = 8;
	
	MBeanServer server = ManagementFactory.getPlatformMBeanServer();
	
	/**
	 * Counts attempts that threw; reaching RETRY_TIME ends further lookups.
	 */
	private AtomicInteger failCount = new AtomicInteger(0); 
	
	private MonitorDataRow row = new MonitorDataRow();
	
	private volatile boolean obtainSuccess = false;

	public TomcatInfoAggregator() {
	}

	@Override
	public String getName() {
		return "tomcatInfo";
	}

	@Override
	public Map<String, List<MonitorDataRow>> afterHarvest(
			List<MonitorDataRow> collected) {
		return null;
	}

	public MonitorDataRow constructItemRow() {
		if(obtainSuccess){
			return row;
		}
		if (failCount.get() >= RETRY_TIME) {
			return null;
		}
		obtainVersion();
		// Returned even when this attempt failed, in which case the row holds no tomcatVersion.
		return row;
		
	}
	
	public boolean obtainVersion(){
		if(obtainSuccess || failCount.get() >= RETRY_TIME){
			return obtainSuccess;
		}
		
        try {
            ObjectName objName = new ObjectName("Catalina:type=Server");
            Set<ObjectName> names = server.queryNames(objName, null);
            // Falls back by name only; if the Tomcat-domain MBean is also absent, getAttribute
            // throws and the attempt counts as a failure.
            if (names == null || names.isEmpty()) {
                objName = new ObjectName("Tomcat:type=Server");
            }
            Object obj = server.getAttribute(objName, "serverInfo");
            // A null serverInfo neither succeeds nor increments failCount, so such attempts are
            // not limited by RETRY_TIME.
            if (null != obj) {
                String serverVersion = obj.toString();
                row.put("tomcatVersion", serverVersion);
                obtainSuccess = true;
            }
        } catch (Throwable e) {
        	failCount.incrementAndGet();
        }
        return obtainSuccess;
	}

	@Override
	public void clear() {
		
	}

	@Override
	public void parseParameters(Map<String, String> parameters) {
		
	}

	@Override
	public List<MonitorDataRow> getAllStatus() {
		return null;
	}

}
