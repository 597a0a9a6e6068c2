package com.rendarel.apm.plugin.gaussdb.zenith;

import com.huawei.gauss.channel.context.statement.RowsData;
import com.huawei.gauss.jdbc.GaussStatement;
import com.huawei.gauss.jdbc.inner.GaussResultSetImpl;
import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.sql.collector.ConnectionStats;
import com.rendarel.apm.plugin.gaussdb.zenith.collector.GaussDbCollector;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Static helpers that turn driver objects into values for the GaussDb collector; the two statement
 * hooks catch and log every Exception so recording never fails the JDBC call.
 */
public class GaussUtils {
	/**
	 * 获取结果集行数
	 * @param resultSet
	 * @return
	 */
	public static int getReadRows(GaussResultSetImpl resultSet) {
		int res = 0;
		if(resultSet instanceof AttributeAccess){
			// Relies on the first attribute slot holding the RowsData; a different type there
			// throws ClassCastException, and a result set without AttributeAccess reports 0 rows.
			RowsData rowsData = (RowsData)((AttributeAccess)resultSet).getLopsFileds()[0];
			res = rowsData.getRowCount();
		}
		return res;
	}
	/**
	 * @param address
	 * @return host:port形式的网络地址对
	 */
	public static String getHostPostPair(SocketAddress address) {

		if (address instanceof InetSocketAddress) {
			InetSocketAddress socketAddress = (InetSocketAddress) address;
			// getHostName may do a reverse lookup when the address was built from an IP, so this
			// call can block.
			return socketAddress.getHostName() + ":" + socketAddress.getPort();
		}

		// A null address throws NullPointerException here, since instanceof fails and toString is
		// called on null.
		return address.toString();
	}

	public static Integer getConnectionId(GaussStatement statement) throws SQLException {
		Connection connection = statement.getConnection();
		if (connection instanceof TransformAccess) {
			// Null when the connection lacks TransformAccess; callers must treat that as no
			// connection to track.
			return (Integer) ((TransformAccess) connection).getLopsAttribute();
		}
		return null;
	}
	/**
	 * 在 statement 执行 execution 方法前触发数据
	 * 
	 * @param sql
	 * @param connectionId
	 */
	public static void onStatementStart(String sql, Integer connectionId) {
		try {
			// Unboxing a null id would throw, so a missing id skips recording.
			if (connectionId != null) {
				ConnectionStats connectionStats = GaussDbCollector.onConnectionStart(connectionId);
				// SQL stats start only once the connection aggregator has returned stats for this
				// id.
				if (connectionStats != null) {
					GaussDbCollector.onStart(sql, connectionId);
				}
			}
		} catch (Exception statementOnStartException) {
			LogFactory.getLogger().log(Level.SEVERE, "", statementOnStartException);
		}

	}

	/**
	 * 在 statement 执行 execution 方法抛问题的时候触发数据
	 * 
	 * @param e
	 * @param sql
	 */
	public static void onStatementError(Throwable e, String sql) {
		try {
			// Connection-level error counts come first, then the statement-level throwable record.
			GaussDbCollector.onConnectionException(e, sql);
			GaussDbCollector.onThrowable(e);
		} catch (Exception ex) {
			LogFactory.getLogger().log(Level.SEVERE, "", ex);
		}

	}

}
