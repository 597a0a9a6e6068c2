/*
 * Reads connection state from the Mongo driver's internal connection objects so that the plugin
 * can report addresses and why a pooled connection was closed. Class loading finds the driver's
 * InternalConnection interface under whichever package name the driver uses. It then caches the
 * three public methods getDescription, isClosed and getGeneration for reflective calls.
 * Close-reason checks combine these calls with positional fields read through AttributeAccess from
 * the connection and from its pool. The pool is looked up by ServerId in ConnectionPoolHolder, so
 * a pool must be recorded there before its connections are examined.
 */
package com.rendarel.apm.plugin.mongodb;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.mongodb.connection.ConnectionDescription;
import com.mongodb.connection.ConnectionPoolSettings;
import com.mongodb.connection.ServerId;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 根据Mongo驱动版本获取关键对象属性值
 *
 */
public final class MongoUtils {
    /**
     * These caches stay null when a lookup failed, and their accessors then throw
     * NoSuchMethodException.
     */
    private static volatile Method getDescriptionCache;
    private static volatile Method isClosedCache;
    private static volatile Method getGenerationCache;

    static {
        setClassInfo();
    }
    /**
     * 获取UsageTrackingPooledConnection的ServerId对象
     */
    public static ServerId getServerId(final Object connection) throws Exception {
        // Resolves the ServerId through the description's ConnectionId, costing one reflective
        // call.
        ConnectionDescription description = getConnectionDescription(connection);
        return description.getConnectionId().getServerId();
    }

    /**
     * 获取ConnectionDescription对象
     */
    public static ConnectionDescription getConnectionDescription(Object connection) throws Exception {
        if (getDescriptionCache == null) {
            throw new NoSuchMethodException("Cannot load getDescription method.");
        }
        return (ConnectionDescription) getDescriptionCache.invoke(connection);
    }

    /**
     * 判断连接是否关闭
     */
    public static Boolean isClosed(Object connection) throws Exception {
        if (isClosedCache == null) {
            throw new NoSuchMethodException("Cannot load isClosed method.");
        }
        return (Boolean) isClosedCache.invoke(connection);
    }

    public static int getGeneration(Object connection) throws Exception {
        if (getGenerationCache == null) {
            throw new NoSuchMethodException("Cannot load getGeneration method.");
        }
        // The reflective result is unboxed from Integer.
        return (Integer) getGenerationCache.invoke(connection);
    }

    private static void setGetDescriptionMethod(Class<?> resultClass) throws NoSuchMethodException {
        getDescriptionCache = resultClass.getMethod("getDescription");
        getDescriptionCache.setAccessible(true);
    }

    private static void setIsClosedMethod(Class<?> resultClass) throws NoSuchMethodException {
        isClosedCache = resultClass.getMethod("isClosed");
        isClosedCache.setAccessible(true);
    }

    private static void setGetGenerationMethod(Class<?> resultClass) throws NoSuchMethodException {
        getGenerationCache = resultClass.getMethod("getGeneration");
        getGenerationCache.setAccessible(true);
    }

    private static void setClassInfo() {
        try {
            // The internal package name is tried first and the older package second. If both are
            // missing, all caches stay null and the first lookup's exception is logged.
            Class<?> resultClass = Class.forName("com.mongodb.internal.connection.InternalConnection");
            setCachedMethod(resultClass);
        } catch (ClassNotFoundException e) {
            try {
                Class<?> resultClass = Class.forName("com.mongodb.connection.InternalConnection");
                setCachedMethod(resultClass);
            } catch (ClassNotFoundException ex) {
                LogFactory.getLogger().log(Level.SEVERE, "Unsupported Mongo Driver Version", e);
            }
        }
    }

    /**
     * Each method is looked up on its own, so one missing method leaves the other two usable.
     */
    private static void setCachedMethod(Class<?> resultClass) {
        try {
            setGetDescriptionMethod(resultClass);
        } catch (NoSuchMethodException e) {

        }
        try {
            setIsClosedMethod(resultClass);
        } catch (NoSuchMethodException e) {

        }
        try {
            setGetGenerationMethod(resultClass);
        } catch (NoSuchMethodException e) {

        }
    }

    // 获取UsageTrackingPooledConnection的address，如203.0.113.1:27017
    public static String getConnectionAddress(Object usageTrackingConnection) throws Exception {
        ConnectionDescription description = getConnectionDescription(usageTrackingConnection);
        return description.getServerAddress().toString();
    }

    public static ConnectionCloseReason getConnectionCloseReason(Object usageTrackingConnection) throws Exception {
        ConnectionCloseReason reason;
        // Checks run in a fixed order and the first true one wins. For example, a connection that
        // is both closed and stale reports ERROR. If no check matches, the result is POOL_CLOSED;
        // UNKNOWN is never produced here.
        if (isClosed(usageTrackingConnection)) {
            reason = ConnectionCloseReason.ERROR;
        } else if (fromPreviousGeneration(usageTrackingConnection)) {
            reason = ConnectionCloseReason.STALE;
        } else if (pastMaxLifeTime(usageTrackingConnection)) {
            reason = ConnectionCloseReason.MAX_LIFE_TIME_EXCEEDED;
        } else if (pastMaxIdleTime(usageTrackingConnection)) {
            reason = ConnectionCloseReason.MAX_IDLE_TIME_EXCEEDED;
        } else {
            // 其余情况视为连接池已关闭
            reason = ConnectionCloseReason.POOL_CLOSED;
        }
        return reason;
    }

    private static boolean fromPreviousGeneration(Object usageTrackingConnection) throws Exception {
        ServerId serverId = MongoUtils.getServerId(usageTrackingConnection);
        // The pool found for this connection's server supplies the current generation.
        Object pool = ConnectionPoolHolder.getPool(serverId);
        int poolGeneration;
        // Slot 3 of the pool is read as an AtomicInteger generation. Otherwise slot 4 is read as
        // an object whose slot 0 holds an Integer generation. If that path fails, it is logged and
        // the connection is treated as not stale.
        Object poolGenerationHolder = ((AttributeAccess) pool).getLopsFileds()[3];
        if (poolGenerationHolder != null) {
            poolGeneration = ((AtomicInteger) poolGenerationHolder).get();
        } else {
            // 兼容generation保存在其他对象中的驱动版本
            try {
                poolGenerationHolder = ((AttributeAccess) pool).getLopsFileds()[4];
                poolGeneration = (Integer) ((AttributeAccess) poolGenerationHolder).getLopsFileds()[0];
            } catch (Exception exception) {
                //ignore and return
                LogFactory.getLogger().log(Level.SEVERE, "Unsupported Mongo Driver Version", exception);
                return false;
            }
        }

        int generation;
        // Slot 2 of the connection holds its generation as an Integer. When it is null, the cached
        // getGeneration method is called instead.
        Object generationHolder = ((AttributeAccess) usageTrackingConnection).getLopsFileds()[2];
        if (generationHolder != null) {
            generation = (Integer) generationHolder;
        } else {
            generation = MongoUtils.getGeneration(usageTrackingConnection);
        }
        // Example: pool generation 3 and connection generation 2 make it stale. Equal generations
        // do not.
        return poolGeneration > generation;
    }

    private static boolean pastMaxIdleTime(Object usageTrackingConnection) throws Exception {
        ServerId serverId = MongoUtils.getServerId(usageTrackingConnection);
        // Slot 1 of the connection holds its last-use time in milliseconds. It is unboxed into a
        // long, so it must be non-null.
        Long lastUsedAt = (Long) ((AttributeAccess) usageTrackingConnection).getLopsFileds()[1];
        return expired(lastUsedAt, System.currentTimeMillis(),
                getConnectionSetting(serverId).getMaxConnectionIdleTime(TimeUnit.MILLISECONDS));
    }

    private static boolean pastMaxLifeTime(Object usageTrackingConnection) throws Exception {
        ServerId serverId = MongoUtils.getServerId(usageTrackingConnection);
        // Slot 0 of the connection holds its open time in milliseconds, and it is unboxed the same
        // way.
        Long openedAt = (Long) ((AttributeAccess) usageTrackingConnection).getLopsFileds()[0];
        return expired(openedAt, System.currentTimeMillis(),
                getConnectionSetting(serverId).getMaxConnectionLifeTime(TimeUnit.MILLISECONDS));
    }

    private static ConnectionPoolSettings getConnectionSetting(ServerId serverId) {
        Object pool = ConnectionPoolHolder.getPool(serverId);
        // Slot 1 of the pool holds its ConnectionPoolSettings, the source of the idle and life
        // limits.
        return (ConnectionPoolSettings)((AttributeAccess) pool).getLopsFileds()[1];
    }

    private static boolean expired(final long startTime, final long curTime, final long maxTime) {
        // A limit of 0 means no limit. Example: start 1000, now 7000 and limit 5000 give 6000 >
        // 5000, so the connection has expired. An elapsed time exactly equal to the limit has not.
        return maxTime != 0 && (curTime - startTime) > maxTime;
    }
}
