/*
 * Collects Tomcat thread-pool and connector metrics from the platform MBean server and reports one
 * row per name. The first harvest that finds any MBeans caches them in the map as TomcatHttpObject
 * entries. The ThreadPool and ProtocolHandler MBeans are looked up under the Catalina domain first
 * and the Tomcat domain second. Between harvests, update() samples busy threads and connection
 * counts into each entry's peak counters. harvest then reads the current values and reports each
 * peak as the larger of the current reading and the stored peak, resetting that peak to 0.
 */
package com.rendarel.apm.bootstrap.plugin.tomcat.collector;

import com.rendarel.apm.bootstrap.collector.UpdataListenerManager;
import com.rendarel.apm.bootstrap.collector.UpdateListener;
import com.rendarel.apm.bootstrap.collector.api.AbstractAggregator;
import com.rendarel.apm.bootstrap.collector.api.MonitorDataRow;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.bootstrap.utils.ConcurrentUtil;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

public class TomcatAggregator extends AbstractAggregator implements UpdateListener {
    private static final Logger LOGGER = LogFactory.getLogger();
    private MBeanServer server = ManagementFactory.getPlatformMBeanServer();

    /**
     * Keyed by the thread pool's "name" key property or the connector's "name" attribute. A thread
     * pool and a connector share one entry and one output row only when these two strings are
     * equal. The map is filled once, on the first discovery that finds anything, and is not
     * queried again afterwards.
     */
    private Map<String, TomcatHttpObject> map = new HashMap<String, TomcatHttpObject>();

    /**
     * Set after the first caught exception and never cleared, so only the first failure in harvest
     * or update is logged at SEVERE and later ones at FINE.
     */
    private boolean hasException = Boolean.FALSE;

    /**
     * Counts discovery attempts that found neither thread pools nor connectors; once it reaches 4,
     * harvest returns null without querying again.
     */
    private int isNullTimes = 0;
    public TomcatAggregator() {
        // Registers this instance as an UpdateListener with UpdataListenerManager, so update() can
        // raise the peak counters between harvests.
        UpdataListenerManager.registerListener(this);
    }

    @Override
    public String getName() {
        return "tomcat";
    }

    @Override
    public void clear() {

    }

    @Override
    public List<MonitorDataRow> harvest() {
    	
    	// Example: four empty discoveries take isNullTimes from 0 to 4; the fifth call sees 4 > 3
    	// and returns at once.
    	if(isNullTimes > 3){
    		return null;
    	}
        try {
        	// Discovery runs only while the map is empty; after that, each call just reads the
        	// cached MBeans.
        	if(map.size() == 0){
	            ObjectName objName = new ObjectName("Catalina:type=ThreadPool,name=*");
	            ObjectName connectionObjName = new ObjectName("Catalina:type=ProtocolHandler,port=*");
	            
	            Set<ObjectName> threadPoolNames = server.queryNames(objName, null);
	            Set<ObjectName> connectionSet = server.queryNames(connectionObjName, null);
	            
	            // A JMX pattern without a trailing ",*" must match the key list exactly, so
	            // connectors registered with an extra address key are missed by the port-only
	            // pattern and need this second query.
	            if(connectionSet == null || connectionSet.isEmpty()){
	                connectionObjName = new ObjectName("Catalina:type=ProtocolHandler,port=*,address=*");
	                connectionSet = server.queryNames(connectionObjName, null);
	            }
	            
	            // With no Catalina thread pools, both queries are repeated under the Tomcat domain
	            // and both sets are replaced, including any connectors found under Catalina.
	            if(threadPoolNames == null || threadPoolNames.isEmpty()){
	                objName = new ObjectName("Tomcat:type=ThreadPool,name=*");
	                threadPoolNames = server.queryNames(objName, null);
		            connectionObjName = new ObjectName("Tomcat:type=ProtocolHandler,port=*");
		            connectionSet = server.queryNames(connectionObjName, null);
		            
		            if(connectionSet == null || connectionSet.isEmpty()){
		                connectionObjName = new ObjectName("Tomcat:type=ProtocolHandler,port=*,address=*");
		                connectionSet = server.queryNames(connectionObjName, null);
		            }
	            }
	
	            // A miss needs both sets to be empty; a single non-empty set is enough to fill the
	            // map.
	            if((threadPoolNames == null || threadPoolNames.isEmpty()) && (connectionSet == null || connectionSet.isEmpty())) {
	            	isNullTimes++;
	            	return null;
	            }

	            // 填充map
	            harvestMbean(threadPoolNames, connectionSet);
        	}
            List<MonitorDataRow> result = doHarvest();

            // An empty row list is reported as null, the same as a failure.
            if (result.size() <= 0)
                return null;
            return result;
        } catch (Exception e) {
            Level level = Level.SEVERE;
            if (hasException) {
                level = Level.FINE;
            }
            // Logs the message, type and stack trace, then swallows the exception so the method
            // falls through to return null.
            LOGGER.log(level, "tomcat harvest:" + e.getMessage() + ",type:" + e.getClass().getName(), e);
            hasException = true;
        }

        return null;
    }

    /**
     * Merges the two sets into the map: a thread pool sets httpObjectName and a connector sets
     * connectionObjectName on the entry of the same name, creating the entry if absent. Reading a
     * connector's name is itself an MBean call, so a failing getAttribute ends the merge partway
     * and leaves the entries added so far in the map.
     */
    private void harvestMbean(Set<ObjectName> threadPoolNames, Set<ObjectName> connectionSet) throws InstanceNotFoundException, AttributeNotFoundException, ReflectionException, MBeanException {
        if (threadPoolNames != null && (!threadPoolNames.isEmpty())) {
            String name;
            TomcatHttpObject httpObject;
            for (ObjectName threadPoolName : threadPoolNames) {
                name = threadPoolName.getKeyProperty("name");
                httpObject = map.get(name);
                if (httpObject == null) {
                    httpObject = new TomcatHttpObject();
                    httpObject.setHttpObjectName(threadPoolName);
                    map.put(name, httpObject);
                } else {
                    httpObject.setHttpObjectName(threadPoolName);
                }
            }
        }
        if (connectionSet != null && (!connectionSet.isEmpty())) {
            String name;
            TomcatHttpObject httpObject;
            for (ObjectName connection : connectionSet) {
                name = (String) server.getAttribute(connection, "name");
                httpObject = map.get(name);
                if (httpObject == null) {
                    httpObject = new TomcatHttpObject();
                    httpObject.setConnectionObjectName(connection);
                    map.put(name, httpObject);
                } else {
                    httpObject.setConnectionObjectName(connection);
                }
            }
        }
    }

    /**
     * Builds one row per map entry, starting with its "name". Each metric key appears only when
     * its MBean name is set and the MBean returned a non-null value. Any failed read aborts the
     * whole list and propagates to harvest.
     */
    private List<MonitorDataRow> doHarvest() throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException {
        List<MonitorDataRow> result = new ArrayList<MonitorDataRow>();
        Iterator<Map.Entry<String, TomcatHttpObject>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, TomcatHttpObject> entry = it.next();
            TomcatHttpObject tomcatHttpObject = entry.getValue();
            String name = entry.getKey();

            MonitorDataRow row = new MonitorDataRow();
            row.put("name", name);
            harvestThreadData(tomcatHttpObject, row);
            harvestconnectionData(tomcatHttpObject, row);
            result.add(row);
        }
        return result;
    }

    private void harvestThreadData(TomcatHttpObject tomcatHttpObject, MonitorDataRow row)
        throws InstanceNotFoundException, AttributeNotFoundException, ReflectionException, MBeanException {
        Object value = null;
        // 获取http线程数相关信息
        if (tomcatHttpObject.getHttpObjectName() != null) {
        	// Values go through toString and parseInt, so a non-integer reading throws
        	// NumberFormatException, which harvest catches.
        	value = server.getAttribute(tomcatHttpObject.getHttpObjectName(), "currentThreadsBusy");
            if (value != null) {
                int busy = Integer.parseInt(value.toString());
                row.put("currentThreadsBusy", busy);
                // Takes the peak that update() has raised since the last harvest and resets it to
                // 0 for the next interval. Example: update saw 12 busy and 5 are busy now, so the
                // row gets currentThreadsBusy 5 and currentThreadsBusyMax 12. With no update since
                // the reset, max is 0 and the current 5 is reported as the peak.
                int max = tomcatHttpObject.getCurrentThreadsBusyMax().getAndSet(0);
                if (busy > max) {
                    row.put("currentThreadsBusyMax", busy);
                } else {
                    row.put("currentThreadsBusyMax", max);
                }
            }
            value = server.getAttribute(tomcatHttpObject.getHttpObjectName(), "currentThreadCount");
            if (value != null) {
                row.put("currentThreadCount", Integer.parseInt(value.toString()));
            }
            value = server.getAttribute(tomcatHttpObject.getHttpObjectName(), "maxThreads");
            if (null != value) {
                row.put("maxThreads", Integer.parseInt(value.toString()));
            }
        }
    }

    @Override
    public List<MonitorDataRow> getAllStatus() {
        // Gives no status rows; data is reported through harvest.
        return null;
    }

    @Override
    public Map<String, List<MonitorDataRow>> afterHarvest(List<MonitorDataRow> collected) {
        return null;
    }

    /**
     * Follows the same pattern as the thread data, for the connector's maxConnections and
     * connectionCount. connectionCountMax is the larger of the current count and the stored peak,
     * and that peak is reset to 0.
     */
    private void harvestconnectionData(TomcatHttpObject tomcatHttpObject, MonitorDataRow row)
        throws InstanceNotFoundException, AttributeNotFoundException, ReflectionException, MBeanException {

        Object value = null;
        if (tomcatHttpObject.getConnectionObjectName() != null) {
            value = server.getAttribute(tomcatHttpObject.getConnectionObjectName(), "maxConnections");
            if (value != null) {
                row.put("maxConnections", Integer.parseInt(value.toString()));
            }
            value = server.getAttribute(tomcatHttpObject.getConnectionObjectName(), "connectionCount");
            if (value != null) {
                int count = Integer.parseInt(value.toString());
                row.put("connectionCount", count);

                int max = tomcatHttpObject.getCurrentConnectionMax().getAndSet(0);
                if (count > max) {
                    row.put("connectionCountMax", count);
                } else {
                    row.put("connectionCountMax", max);
                }
            }
        }
    }

    @Override
    public void parseParameters(Map<String, String> parameters) {

    }

    @Override
    public MonitorDataRow getStatus(Map<String, String> primaryKeyValueMap) {
        return null;
    }

    @Override
    public void update() {
        // Before the first successful discovery there is nothing to sample.
        if (map.size() == 0)
            return;
        try {

            Iterator<TomcatHttpObject> it = map.values().iterator();
            while (it.hasNext()) {
                TomcatHttpObject tomcatHttpObject = it.next();

                Object value = null;
                // 获取http线程数相关信息
                if (tomcatHttpObject.getHttpObjectName() != null) {
                    value = server.getAttribute(tomcatHttpObject.getHttpObjectName(), "currentThreadsBusy");
                    if (value != null) {
                        int busy = Integer.parseInt(value.toString());
                        // Feeds the current busy count to setMaxValue with the shared peak counter
                        // that harvestThreadData reads and zeroes.
                        ConcurrentUtil.setMaxValue(tomcatHttpObject.getCurrentThreadsBusyMax(), busy);
                    }
                }

                // 获取Connection相关信息
                if (tomcatHttpObject.getConnectionObjectName() != null) {
                    value = server.getAttribute(tomcatHttpObject.getConnectionObjectName(), "connectionCount");
                    if (value != null) {

                        int count = Integer.parseInt(value.toString());
                        // Does the same for the connection count, which harvestconnectionData
                        // reads back.
                        ConcurrentUtil.setMaxValue(tomcatHttpObject.getCurrentConnectionMax(), count);
                    }
                }
            }

        } catch (Exception e) {
            // A failing MBean stops sampling for the remaining entries in this round; logging
            // follows the same SEVERE-then-FINE rule as harvest.
            Level level = Level.SEVERE;
            if (hasException) {
                level = Level.FINE;
            }
            LOGGER.log(level, "tomcat harvest:" + e.getMessage() + ",type:" + e.getClass().getName(), e);
            hasException = true;
        }
    }
}
