/*
 * Reads the Config handed to Redisson.create and records the client setup on RedissonCollector.
 * onStart stores the Redisson version, taken from the code source of the Redisson class. onFinally
 * looks at the Config's private server-config fields in a fixed order: single, sentinel, cluster,
 * then master/slave. The first non-null one sets the node addresses and the mode, then returns.
 */
package com.rendarel.apm.plugin.redisson.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.log.Logger;
import com.rendarel.apm.bootstrap.trace.TraceCollector;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.redis.collector.RedisCollector;
import com.rendarel.apm.plugin.redisson.collector.RedissonCollector;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.redisson.Redisson;
import org.redisson.config.ClusterServersConfig;
import org.redisson.config.Config;
import org.redisson.config.MasterSlaveServersConfig;
import org.redisson.config.SentinelServersConfig;
import org.redisson.config.SingleServerConfig;

public class RedissonConstructorInterceptor implements Interceptor {

    private static final Logger LOGGER = LogFactory.getLogger();

    @Override
    public Object[] onStart(Object object, Object[] args, String className, String methodName) {
        try {
            // The version comes from the protection domain of the loaded Redisson class, that is,
            // the jar it was loaded from.
            String version = Util.getJarVersionFromProtectionDomain(Redisson.class.getProtectionDomain());
            RedissonCollector.setRedissonVersion(version);
        } catch (Exception e) {
            LogFactory.getLogger().log(Level.SEVERE, "RedissonConstructorInterceptor", e);
        }
        return null;
    }

    @Override
    public void onError(Object object, Object[] args, Throwable e, String className, String methodName) {
        if (RedisCollector.getInstance().isEnable()) {
            TraceCollector.onError(e);
        }
    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String className, String methodName) {

        try {
            // args[0] is the Config passed to create. Single server is checked first, and the
            // first non-null config wins.
            SingleServerConfig singleServerConfig = (SingleServerConfig) getServerConfigByFieldName(args[0],"singleServerConfig");
            if(singleServerConfig!=null){

                String address =  singleServerConfig.getAddress();
                // A null address leaves the collector's earlier nodes in place, but the mode is
                // still set.
                if(address!=null){
                    RedissonCollector.getInstance().setClusterNodes(Arrays.asList(address));
                }

                RedissonCollector.getInstance().mode("standalone");

                return;
            }

            SentinelServersConfig sentinelServersConfig = (SentinelServersConfig) getServerConfigByFieldName(args[0],"sentinelServersConfig");
            if(sentinelServersConfig!=null){


                List<String> sentinelAddresses = sentinelServersConfig.getSentinelAddresses();
                // An empty list leaves earlier nodes unchanged, and the mode is still set to
                // sentinel.
                if(!sentinelAddresses.isEmpty()){
                    RedissonCollector.getInstance().setClusterNodes(sentinelAddresses);
                }

                RedissonCollector.getInstance().mode("sentinel");

                return;
            }
            ClusterServersConfig clusterServersConfig = (ClusterServersConfig)getServerConfigByFieldName(args[0],"clusterServersConfig");
            if(clusterServersConfig!=null){

                List<String> nodeAddresses = clusterServersConfig.getNodeAddresses();
                if(!nodeAddresses.isEmpty()){
                    RedissonCollector.getInstance().setClusterNodes(nodeAddresses);
                }

                RedissonCollector.getInstance().mode("cluster");

                return;
            }
            MasterSlaveServersConfig masterSlaveServersConfig = (MasterSlaveServersConfig)getServerConfigByFieldName(args[0],"masterSlaveServersConfig");
            // If none of the four fields is set, nothing is recorded.
            if(masterSlaveServersConfig==null){
                return;
            }
            List<String> allAddress = new ArrayList<>();

            String masterAddress = masterSlaveServersConfig.getMasterAddress();
            if(masterAddress!=null){
                allAddress.add(masterAddress);
            }

            Set<String> slaveAddresses = masterSlaveServersConfig.getSlaveAddresses();
            if(!slaveAddresses.isEmpty()){
                allAddress.addAll(slaveAddresses);
            }

            // Unlike the other modes, the node list is set even when it is empty.
            RedissonCollector.getInstance().setClusterNodes(allAddress);
            RedissonCollector.getInstance().mode("master_slave");


        } catch (Throwable throwable) {
            LOGGER.log(Level.SEVERE, "Failed to AFTER process. {}", throwable);
        }
    }


    /**
     * Looks up the field on the Config's runtime class only, so a field declared only in a
     * superclass is not found. Any failure is logged and gives null, which onFinally treats as
     * that mode being absent.
     */
    private Object getServerConfigByFieldName(Object args, String fieldName){
        try {
            Config config = (Config)args;
            Field configField = config.getClass().getDeclaredField(fieldName);
            configField.setAccessible(true);
            return configField.get(config);

        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Failed to AFTER process. {}", e);
        }
        return null;
    }
}
