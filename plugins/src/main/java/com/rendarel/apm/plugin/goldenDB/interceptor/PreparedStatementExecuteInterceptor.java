/*
 * Instruments PreparedStatement.execute in three steps. onStart resolves the connection id, then
 * hands the template SQL and the bound SQL from asSql to PreparedStatementInteceptor and
 * GoldenDBTrace. onError reports the throwable to both. onFinally reads the update count and the
 * result set's count, reports them, and ends the trace and the connection record. Each step is
 * skipped while MysqlCollector is disabled, and each logs its own failures rather than throwing
 * them.
 */
package com.rendarel.apm.plugin.goldenDB.interceptor;

import com.goldendb.jdbc.internal.core.io.ResultSetImpl;
import com.rendarel.apm.bootstrap.Interceptor;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;
import com.rendarel.apm.plugin.goldenDB.util.GoldenDBTrace;

import java.sql.SQLException;

/**
 * PrepareStatement 执行点抽取，主要是：
 * 1. sql 抽取
 * 2. executeNum 抽取
 * 3. 开始时间 结束时间 执行时间抽取
 */
public class PreparedStatementExecuteInterceptor implements Interceptor {


    @Override
    public Object[] onStart(Object mysqlObject, Object[] args, String className, String methodName) {
        try {
            if (MysqlCollector.INSTANCE.isEnable()) {
                //prepareStatement
                com.goldendb.jdbc.PreparedStatement preparedStatement = (com.goldendb.jdbc.PreparedStatement) mysqlObject;
                String sql = preparedStatement.getPreparedSql();
                // getConnectionId unwraps a multi-host connection to its active member. A null id
                // makes PreparedStatementInteceptor.onStart skip the statistics, though
                // GoldenDBTrace.onStart is still called.
                Integer connectionId = PreparedStatementInteceptor.getConnectionId(preparedStatement);
                PreparedStatementInteceptor.onStart(sql, connectionId);
                // The trace receives both the template text from getPreparedSql and the rendering
                // from asSql.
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
            if (MysqlCollector.INSTANCE.isEnable()) {
                com.goldendb.jdbc.PreparedStatement ps = (com.goldendb.jdbc.PreparedStatement) mysqlObject;
                //stmt sql 语句提取
                String sql = ps.getPreparedSql();
                PreparedStatementInteceptor.onError(sql, th);
                GoldenDBTrace.onError(th);
            }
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

                // Both counts start at 0, so a SQLException from either getter still lets the
                // statement be reported with whatever was read before it. For example, if
                // getResultSet throws, updateNum keeps its value and readLine stays 0.
                int updateNum = 0;
                int readLine = 0;
                ResultSetImpl rs = null;
                try {
                    updateNum = ps.getUpdateCount();
                    rs = (ResultSetImpl) ps.getResultSet();
                    if (rs != null) {
                        // The count goes through String and Integer.valueOf to become an int. A
                        // value of -1 is replaced by 1, so a result set reporting -1 counts as one
                        // read line, while 4 stays 4.
                        readLine = Integer.valueOf(String.valueOf(rs.getUpdateCount()));
                        if (readLine == -1) {
                            readLine = 1;
                        }
                    }
                } catch (SQLException ex) {
                    LogFactory.getLogger().log(Level.SEVERE, "", ex);
                }
                MysqlCollector.onFinally(updateNum, readLine);
                // trace 记录结束时间的数据
                if (rs != null && rs instanceof TransformAccess) {
                    GoldenDBTrace.onFinally(updateNum, readLine, (TransformAccess) rs);
                } else {
                    GoldenDBTrace.onFinally(updateNum, readLine, null);
                }
                // onConnectionEnd receives the same pair of counts, after the collector and the
                // trace have been updated.
                MysqlCollector.onConnectionEnd(sql, updateNum, readLine);
            }
        } catch (Exception ex) {
            LogFactory.getLogger().log(Level.SEVERE, "", ex);
        }
    }
}
