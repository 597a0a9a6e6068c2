/*
 * Connects instrumented ClickHouse driver objects to the collector. It reads the id and cluster
 * URLs stored in a connection's attribute map and forwards statement start and error events,
 * logging exceptions instead of throwing them. It also rebuilds the SQL text of a Writer from its
 * stored fields.
 */
package com.rendarel.apm.plugin.clickhouse;

import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.TransformAccess;
import com.rendarel.apm.bootstrap.log.Level;
import com.rendarel.apm.bootstrap.log.LogFactory;
import com.rendarel.apm.bootstrap.plugin.sql.collector.ConnectionStats;
import com.rendarel.apm.bootstrap.utils.TransformAccessUtils;
import com.rendarel.apm.plugin.clickhouse.collector.ClickHouseCollector;

import java.sql.SQLException;

import ru.yandex.clickhouse.ClickHouseConnection;
import ru.yandex.clickhouse.ClickHouseStatementImpl;
import ru.yandex.clickhouse.Writer;
import ru.yandex.clickhouse.domain.ClickHouseFormat;

/**
 * 收集器工具类
 * 
 */
public final class ClickHouseUtils {
    /**
     * Returns null when the connection does not implement TransformAccess, which makes
     * onStatementStart skip recording.
     */
    public static Integer getConnectionId(ClickHouseStatementImpl clickHouseStatement) throws SQLException
    {
        ClickHouseConnection conn = clickHouseStatement.getConnection();
        if (conn instanceof TransformAccess)
            return (Integer)TransformAccessUtils.getFromLopsAttributeMap(conn, ClickHouseContext.CONNECTION_ID);
        return null;
    }
    
    public static String getClusterUrlsElseNull(ClickHouseStatementImpl clickHouseStatement) throws SQLException
    {
        ClickHouseConnection conn = clickHouseStatement.getConnection();
        if (conn instanceof TransformAccess)
            return (String)TransformAccessUtils.getFromLopsAttributeMap(conn, ClickHouseContext.CLUSTER_URLS);
        return null;
    }
    
    /**
     * Statement stats start only after the connection aggregator returns stats. Any exception is
     * logged at SEVERE and swallowed, so the driver call proceeds.
     */
    public static void onStatementStart(String sql, Integer connectionId, String clusterUrls){
    	try
        {
            if (connectionId != null){
                ConnectionStats connectionStats = ClickHouseCollector.onConnectionStart(connectionId, clusterUrls, sql);
                if (connectionStats != null){
                	ClickHouseCollector.onStart(sql, connectionId);
                }
            }
        }
        catch (Exception e)
        {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }
    
    /**
     * Records the error in both the connection aggregator and the statement stats; failures are
     * logged and swallowed.
     */
    public static void onStatementError(String sql, Throwable t){
    	try
        {
    	    ClickHouseCollector.onConnectionException(t, sql);
            ClickHouseCollector.onThrowable(t);
        }
        catch (Exception e)
        {
            LogFactory.getLogger().log(Level.SEVERE, "", e);
        }
    }

	/**
	 * Index 0 is used as the insert table, 1 as an external SQL string and 2 as the format. The
	 * table wins when both are set, and "unknown" is returned when neither is.
	 */
	public static String getWriterSql(Writer writer) {
    	AttributeAccess access = (AttributeAccess)writer;
		String insertTable = (String) access.getLopsFileds()[0];
		String externalSql = (String) access.getLopsFileds()[1];
		String format = access.getLopsFileds()[2].toString();

		if (null != insertTable) {
			return "INSERT INTO " + insertTable + " FORMAT " + format;
		}

		if (null != externalSql) {
			String clickhouseSql = externalSql;
			// A FORMAT clause is appended only when the SQL lacks one, e.g. "SELECT 1" with format
			// F becomes "SELECT 1 FORMAT F".
			if (!ClickHouseFormat.containsFormat(clickhouseSql)) {
				clickhouseSql = clickhouseSql + " FORMAT " + format;
			}
			return clickhouseSql;
		}
    	return "unknown";
	}
}
