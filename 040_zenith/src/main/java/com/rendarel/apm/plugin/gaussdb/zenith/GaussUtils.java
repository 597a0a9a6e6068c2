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

public class GaussUtils {
  public static int getReadRows(GaussResultSetImpl resultSet) {
    int res = 0;
    if (resultSet instanceof AttributeAccess) {
      // RowsData
      RowsData rowsData = (RowsData) ((AttributeAccess) resultSet).getLopsFileds()[0];
      // Reads the row count from the first attached field, which must be a RowsData; a result set
      // without attached fields counts as zero rows.
      res = rowsData.getRowCount();
    }
    return res;
  }

  public static String getHostPostPair(SocketAddress address) {
    if (address instanceof InetSocketAddress) {
      InetSocketAddress socketAddress = (InetSocketAddress) address;
      // getHostName may do a reverse lookup when the address was built from an IP.
      return socketAddress.getHostName() + ":" + socketAddress.getPort();
    }
    // A null address throws here, because only InetSocketAddress is tested for.
    return address.toString();
  }

  public static Integer getConnectionId(GaussStatement statement) throws SQLException {
    Connection connection = statement.getConnection();
    if (connection instanceof TransformAccess) {
      // The connection id was attached when the connection opened; null means the connection was
      // never tagged, and the statement then skips the connection and SQL statistics.
      return (Integer) ((TransformAccess) connection).getLopsAttribute();
    }

    return null;
  }

  /**
   * wrapper for Operation onStartMethod for JdbcConnectionAggregator & JdbcStatsAggregator
   *
   * @param sql          sql
   * @param connectionId connectionId
   */
  public static void onStatementStart(String sql, Integer connectionId) {
    // Statistics failures are logged and swallowed so they never reach the driver call being
    // measured.
    try {
      if (connectionId != null) {
        ConnectionStats connectionStats = GaussDbCollector.onConnectionStart(connectionId);
        if (connectionStats != null) {
          // SQL statistics start only after the connection aggregator returns stats for this id.
          GaussDbCollector.onStart(sql);
        }
      }
    } catch (Exception statementOnStartException) {
      LogFactory.getLogger().log(Level.SEVERE, "", statementOnStartException);
    }
  }

  /**
   * wrapper for Operation onError for JdbcConnectionAggregator & JdbcStatsAggregator
   *
   * @param e    throwable
   * @param sql  sql
   */
  public static void onStatementError(Throwable e, String sql) {
    try {
      GaussDbCollector.onConnectionException(e, sql);
      GaussDbCollector.onThrowable(e);
    } catch (Exception ex) {
      LogFactory.getLogger().log(Level.SEVERE, "", ex);
    }
  }
}
