package com.rendarel.apm.plugin.mariadb3.interceptor;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.mysql.collector.MysqlCollector;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.mariadb.jdbc.client.result.Result;

/**
 * @ClassName PreparedStatementInteceptor
 * @Description PreparedStatement拦截器
 */
public class PreparedStatementInteceptor {

	/**
	 * PreparedStatement拦截，记录开始时间，计时开始
	 * 
	 * @param sql 传入参数
	 */
	public static void onStart(String sql, Integer connectionId) {
		// Exceptions are logged and swallowed so that collection failures never reach the
		// intercepted statement call.
		try {
			if (connectionId != null) {
				MysqlCollector.onConnectionStart(connectionId, sql);
			}
			MysqlCollector.onStart(sql);
		} catch (Exception e) {
			LogFactory.getLogger().log(Level.SEVERE, "", e);
		}
	}

	/**
	 * @Description 捕获异常 
	 * @param e 异常对象
	 */
	public static void onError(Throwable e, String sql) {
		try {
			MysqlCollector.onConnectionException(e, sql);
			MysqlCollector.onThrowable(e);
		} catch (Exception ex) {
			LogFactory.getLogger().log(Level.SEVERE, "", ex);
		}
	}
	
	/**
	 * 获取Connection类添加的属性名: connectionId
	 * 
	 * @param statement
	 */
	public static Integer getConnectionId(Statement statement) throws SQLException {
		try {
			Connection connection = statement.getConnection();
			// A null connection or one not carrying the added attribute yields null, so onStart
			// skips the per-connection record.
			if (connection == null || !(connection instanceof TransformAccess)) {
				return null;
			}
			// The attribute must hold an Integer; any other type throws ClassCastException, which
			// the catch below logs and turns into null.
			Integer id = (Integer) ((TransformAccess) connection).getLopsAttribute();
			return id;
		} catch (Exception ex) {
			LogFactory.getLogger().log(Level.SEVERE, "", ex);
		}
		return null;
	}
	
	/**
     * 获取查询类影响的行数
     */
    public static int getDataSize(Result result) {
    	if (result instanceof AttributeAccess) {
    		Object[] fileds = ((AttributeAccess) result).getLopsFileds();
    		if (fileds != null && fileds.length > 0) {
    			// Only an Integer in the first slot counts as the row count; a missing, empty or
    			// non-Integer field array gives 0.
    			Object filed = fileds[0];
    			if (filed != null && (filed instanceof Integer)) {
    				return (Integer) filed;
    			}
    		}
    	}
    	return 0;
    }
}
