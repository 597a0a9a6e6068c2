/*
 * Holds helpers shared by the interceptors: two ways of reading a prepared statement's SQL text,
 * and a per-thread connecting flag that the hooks check before collecting. getAsSql reaches the
 * driver's asSql method, which is looked up once and cached in asSql.
 */
package com.rendarel.apm.plugin.mysql5.utils;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.mysql.jdbc.PreparedStatement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.SQLException;

public class Mysql5Utils {

    /**
     * Synchronized so that concurrent first calls share one lookup and one cached Method. Later
     * calls return the cached value.
     */
    public static synchronized Method getMethod() throws NoSuchMethodException, SecurityException {
        if (asSql == null) {
            asSql = PreparedStatement.class.getDeclaredMethod("asSql");
        }
        return asSql;
    }

    static Method asSql;

    /**
     * Each thread has its own flag, and a thread that never set it reads as not connecting.
     */
    static ThreadLocal<Boolean> connectingLocal = new ThreadLocal<Boolean>();

    public static String getAsSql(final PreparedStatement preparedStatement) throws NoSuchMethodException,
            SecurityException, SQLException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {
        // When original-SQL parsing is off, no driver method is called.
        if (MysqlCollector.CONFIG.isParseOriginSql()) {
            final Method asSqlMethod = getMethod();
            String originSql;
            // A public asSql is called directly. Otherwise it is invoked reflectively inside a
            // privileged block after setAccessible(true), and any failure there yields an empty
            // string.
            if ((asSqlMethod.getModifiers() & Modifier.PUBLIC) != 0) {
                originSql = preparedStatement.asSql();
            } else {
                // 非public时通过反射调用
                originSql = (String) AccessController.doPrivileged(new PrivilegedAction() {
                    public String run() {
                        try {
                            asSqlMethod.setAccessible(true);
                            String originSql = (String) asSqlMethod.invoke(preparedStatement);
                            asSqlMethod.setAccessible(false);
                            return originSql;
                        } catch (Exception e) {
                            return "";
                        }
                    }
                });
            }
            return originSql;
        }

        return "";
    }

    public static String getSql(PreparedStatement preparedStatement) {
        String sql = "unknown";
        try {
            // If the loaded driver class lacks getPreparedSql, the NoSuchMethodError is caught.
            // The first attribute field is then used when the statement is an AttributeAccess;
            // otherwise "unknown" is returned.
            sql = preparedStatement.getPreparedSql();
        } catch (NoSuchMethodError e) {
            if (preparedStatement instanceof AttributeAccess) {
                sql = (String) ((AttributeAccess) preparedStatement).getLopsFileds()[0];
            }
        }
        return sql;
    }

    public static void setConnecting(Boolean connecting) {
        connectingLocal.set(connecting);
    }

    public static boolean isConnecting() {
        // A null value, from never setting the flag or from setConnecting(null), reads as false.
        if (connectingLocal.get() != null) {
            return connectingLocal.get();
        }

        return false;
    }
}
