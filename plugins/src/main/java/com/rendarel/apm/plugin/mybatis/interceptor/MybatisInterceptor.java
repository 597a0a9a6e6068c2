/*
 * Records, per thread, the SQL text of the statement an executor is about to run together with its
 * mapped statement id, so other collectors can link SQL to its mapper id. onStart fills the
 * thread-local map and onFinally empties it, and onError does nothing.
 */
package com.rendarel.apm.plugin.mybatis.interceptor;

import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.bootstrap.plugin.sql.collector.MybatisIdThreadLocal;

import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.builder.annotation.ProviderSqlSource;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;

public class MybatisInterceptor implements Interceptor {

    @Override
    public Object[] onStart(final Object target, final Object[] args, final String className, final String mname) {
        try {
            // Sets the map only when none is present, so a nested executor call on the same thread
            // keeps the outer call's entry.
            if (args.length > 1 && args[0] instanceof MappedStatement && MybatisIdThreadLocal.THREAD_LOCAL.get() == null) {
                MappedStatement ms = (MappedStatement)args[0];
                
                // Provider-based SQL sources are skipped and leave the thread-local unset.
                if (!(ms.getSqlSource() instanceof ProviderSqlSource)) {
                    BoundSql boundSql = ms.getBoundSql(args[1]);
                    
                    String sql = boundSql.getSql();
                    // Trims to the configured size, e.g. a 1500-character statement with a limit
                    // of 1000 keeps only its first 1000 characters.
                    if (sql.length() > MysqlCollector.CONFIG.getSqlSize()) {
                        sql = sql.substring(0, MysqlCollector.CONFIG.getSqlSize());
                    }
                    Map<String, String> map = new HashMap<String, String>();
                    // The key is the possibly trimmed SQL, and the value is the statement id.
                    map.put(sql, ms.getId());
                    MybatisIdThreadLocal.THREAD_LOCAL.set(map);
                }
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "mybatis interceptor error", ex);
        }
        // Returns an empty array whether or not anything was recorded.
        return new Object[0];
    }

    @Override
    public void onError(Object target, Object[] args, Throwable e, String className, String mname) {
    }

    @Override
    public void onFinally(Object target, Object[] args, Object result, String className, String mname) {
        try {
            if (args.length > 1 && args[0] instanceof MappedStatement) {
                // Clears on every matching call, even where onStart kept an existing entry.
                MybatisIdThreadLocal.THREAD_LOCAL.set(null);
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "mybatis interceptor error", ex);
        }
    }
}
