/*
 * Shared by the constructor hooks of RedisClient and RedisClusterClient. Only onStart does any
 * work, and it returns null; onError and onFinally are empty.
 */
package com.rendarel.apm.plugin.lettuce.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.utils.Util;
import com.rendarel.apm.plugin.lettuce.collector.LettuceCollector;

import io.lettuce.core.RedisClient;

public class ConstructorInterceptor implements Interceptor {

    @Override
    public Object[] onStart(Object object, Object[] args, String cls, String method) {
        // 记录client版本，并按构造的客户端类型标识部署结构：集群或单机
        String jedisVersion = Util.getJarVersionFromProtectionDomain(RedisClient.class.getProtectionDomain());
        LettuceCollector.setJedisVersion(jedisVersion);

        // cls arrives in slash-separated form, matching the names in the listeners' getClasses.
        // Any other class leaves the mode unchanged, although the version is still set.
        if ("io/lettuce/core/cluster/RedisClusterClient".equals(cls)) {
            LettuceCollector.getInstance().mode("cluster");
        } else if ("io/lettuce/core/RedisClient".equals(cls)) {
            LettuceCollector.getInstance().mode("standalone");
        }


        return null;
    }

    @Override
    public void onError(Object object, Object[] args, Throwable throwable, String cls, String method) {

    }

    @Override
    public void onFinally(Object object, Object[] args, Object result, String cls, String method) {

    }
}
