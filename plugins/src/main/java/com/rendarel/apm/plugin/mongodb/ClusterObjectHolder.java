/*
 * Records the Mongo driver's cluster objects so that statistics code can reach them and resolve
 * host strings. Loading the class first stores the driver version in MongoDbCollector.
 * getOrRegister is the entry point: it gives each cluster an Integer number kept in the cluster's
 * attribute map, and for the first ten clusters it also keeps the object in a shared list. For
 * each of those clusters it records its comma-joined host string against the driver ClusterId and
 * against each member host. The two lookup methods only find clusters that went through this
 * registration path.
 */
package com.rendarel.apm.plugin.mongodb;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.mongodb.collector.MongoDbCollector;
import com.mongodb.Mongo;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.connection.ClusterId;
import com.mongodb.connection.ClusterSettings;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 用于保持mongo driver中的Cluster对象
 * 最多登记10个Cluster，并记录ClusterId、单个host与该Cluster全部hosts之间的对应关系
 */
public class ClusterObjectHolder {

    //init driver version from MongoClient's runtime env
    static {
        // The newer client class is tried first. If it cannot be loaded, the legacy Mongo class is
        // tried; if neither loads, the version is recorded as "unknown".
        try {
            MongoDbCollector.setDriverVersion(Util.getJarVersionFromProtectionDomain(MongoClient.class
                    .getProtectionDomain()));
        } catch (NoClassDefFoundError ex) {
            try {
                MongoDbCollector.setDriverVersion(Util.getJarVersionFromProtectionDomain(Mongo.class
                        .getProtectionDomain()));
            } catch (NoClassDefFoundError error) {
                LogFactory.getLogger().log(Level.SEVERE, "Unknown Mongo version", error);
                MongoDbCollector.setDriverVersion("unknown");
            }
        }
    }

    /**
     * Maps each driver ClusterId to the comma-joined host string of its cluster.
     */
    private static final ConcurrentHashMap<ClusterId, String> mongoClusterId2HostsMap = new ConcurrentHashMap<ClusterId, String>();
    /**
     * Maps each single "host:port" to its cluster's full host string. A host listed by two
     * clusters keeps the value from the later registration.
     */
    private static final ConcurrentHashMap<String, String> hostToClusterHostsMap = new ConcurrentHashMap<String, String>();

    /**
     * Starts at 0, so the first number handed out is 1.
     */
    private static AtomicInteger num = new AtomicInteger(0);
    private static CopyOnWriteArrayList<Object> holder = new CopyOnWriteArrayList<Object>();

    public static Integer acquireNum() {
        return num.incrementAndGet();
    }

    public static boolean register(final Object cluster) {
        // Caps the list at ten clusters; any later cluster is refused and returns false.
        if (holder.size() < 10) {
            holder.add(cluster);
            return true;
        }
        return false;
    }

    public static CopyOnWriteArrayList<Object> getClusterList() {
        return holder;
    }

    public static Integer getOrRegister(final Object cluster) {
        // A stored "clusterId" attribute marks the cluster as already numbered, so repeat calls
        // return that stored value.
        Integer clusterId = (Integer) TransformAccessUtils.getFromLopsAttributeMap(cluster, "clusterId");
        if (clusterId == null) {
            boolean flag = register(cluster);
            // A number is taken even when the list is full. It is not saved on the cluster in that
            // case, so each call for such a cluster gets a new number.
            clusterId = acquireNum();
            if (flag) {
                TransformAccessUtils.saveToLopsAttributeMap(cluster, "clusterId", clusterId);
                // Slot 0 of the cluster's fields is read as its ClusterId and slot 1 as its
                // ClusterSettings.
                Object[] lopsFields = ((AttributeAccess) cluster).getLopsFileds();
                ClusterId mongoClusterId = (ClusterId) lopsFields[0];
                ClusterSettings settings = (ClusterSettings) lopsFields[1];
                List<ServerAddress> hostList = settings.getHosts();
                String hosts = concatenateHosts(hostList);
                for (ServerAddress host : hostList) {
                    hostToClusterHostsMap.put(host.toString(), hosts);
                }
                mongoClusterId2HostsMap.put(mongoClusterId, hosts);
            }
        }
        return clusterId;
    }

    //按原有顺序以逗号拼接各host的ip:port
    public static String concatenateHosts(List<ServerAddress> hosts) {
        // Example: hosts h1:27017 and h2:27018 give "h1:27017,h2:27018". An empty list gives "".
        StringBuilder builder = new StringBuilder();
        for (ServerAddress address : hosts) {
            String host = address.toString();
            if (builder.length() == 0) {
                builder.append(host);
            } else {
                builder.append(",").append(host);
            }
        }
        return builder.toString();
    }

    public static String getHostsByMongoClusterId(final ClusterId mongoClusterId) {
        if (mongoClusterId != null) {
            return mongoClusterId2HostsMap.get(mongoClusterId);
        }
        return null;
    }

    public static String getMongoClusterHostsByHost(final String host) {
        return hostToClusterHostsMap.get(host);
    }
}
