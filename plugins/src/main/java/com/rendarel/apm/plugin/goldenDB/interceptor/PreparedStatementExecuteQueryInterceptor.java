/*
 * Instruments PreparedStatement.executeQuery. onStart passes the template SQL, the connection id
 * and the SQL from asSql to the statistics and trace helpers. onError reports the throwable to
 * both. onFinally counts lines from the returned result set and closes out the statistics, the
 * trace and the connection record. onStart and onFinally skip all work while MysqlCollector is
 * disabled; onError runs without that check.
 */
package com.rendarel.apm.plugin.goldenDB.interceptor;

import com.goldendb.jdbc.PreparedStatement;
import com.goldendb.jdbc.internal.core.io.ResultSetImpl;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.plugin.goldenDB.util.GoldenDBTrace;

/**
 * PrepareStatement 执行点抽取，主要是：
 * 1. sql 抽取
 * 2. executeNum 抽取
 * 3. 开始时间 结束时间 执行时间抽取
 */
public class PreparedStatementExecuteQueryInterceptor implements Interceptor {


    @Override
    public Object[] onStart(Object mysqlObject, Object[] args, String className, String methodName) {
        try {
            if (MysqlCollector.INSTANCE.isEnable()) {
            //prepareStatement
            PreparedStatement preparedStatement = (PreparedStatement) mysqlObject;
            String sql = preparedStatement.getPreparedSql();
            Integer connectionId = PreparedStatementInteceptor.getConnectionId(preparedStatement);
            PreparedStatementInteceptor.onStart(sql, connectionId);
            String sqlTrace = preparedStatement.asSql();
            GoldenDBTrace.onStart(className, methodName, sql, sqlTrace, connectionId);
        }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
        return new Object[0];
    }

    @Override
    public void onError(Object mysqlObject, Object[] args, Throwable th, String className,
                        String methodName) {
        try {
            com.goldendb.jdbc.PreparedStatement ps = (com.goldendb.jdbc.PreparedStatement) mysqlObject;
            //stmt sql 语句提取
            String sql = ps.getPreparedSql();
            PreparedStatementInteceptor.onError(sql, th);
            GoldenDBTrace.onError(th);
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }

    @Override
    public void onFinally(Object mysqlObject, Object[] args, Object th, String className,
                          String methodName) {
        try {
            if (MysqlCollector.INSTANCE.isEnable()) {
                com.goldendb.jdbc.PreparedStatement ps = (com.goldendb.jdbc.PreparedStatement) mysqlObject;
                // stmt sql 语句提取
                String sql = ps.getPreparedSql();
                // The third argument holds the value executeQuery returned, cast to the driver's
                // ResultSetImpl. A null value leaves readLine at 0.
                ResultSetImpl rs = (ResultSetImpl) th;
                int readLine = 0;
                if (rs != null) {
                    // Same rule as in the execute interceptor: a getUpdateCount() of -1 gives
                    // readLine 1, a count of 5 gives 5, and a null result gives 0.
                    readLine = Integer.valueOf(String.valueOf(rs.getUpdateCount()));
                    if (readLine == -1) {
                        readLine = 1;
                    }
                }
                // The update count is fixed at 0 for queries. The same pair, 0 and readLine, goes
                // to the trace and to onConnectionEnd.
                MysqlCollector.onFinally(0, readLine);
                // trace 记录结束时间的数据
                if (th != null && th instanceof TransformAccess) {
                    GoldenDBTrace.onFinally(0, readLine, (TransformAccess) th);
                } else {
                    GoldenDBTrace.onFinally(0, readLine, null);
                }

                MysqlCollector.onConnectionEnd(sql, 0, readLine);

            }

        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);

        }
    }
}
