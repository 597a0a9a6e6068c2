/*
 * Static helpers shared by the Gauss driver interceptors. They read row counts from result sets
 * and build a host:port string from a socket address or from either driver's host spec. They also
 * read back the Integer id that a connection interceptor stored on an instrumented connection,
 * which links each statement to its connection. onStatementStart and onStatementError pass
 * statement events to GaussDbCollector and log any Exception at SEVERE, so collector failures do
 * not propagate into the driver call.
 */
package com.rendarel.apm.plugin.gaussdb.zenith;

import com.huawei.gauss.channel.context.statement.RowsData;
import com.huawei.gauss.jdbc.GaussStatement;
import com.huawei.gauss.jdbc.inner.GaussResultSetImpl;
import com.huawei.gauss200.jdbc.jdbc.PgStatement;
import com.huawei.gauss200.jdbc.util.HostSpec;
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

    /**
     * Reads the first field exposed through AttributeAccess as a RowsData and returns its row
     * count; a result set that is not an AttributeAccess yields 0.
     */
    public static int getReadRows(GaussResultSetImpl resultSet){
       int res = 0 ;
        if(resultSet instanceof AttributeAccess){
           RowsData rowsData = (RowsData) ((AttributeAccess) resultSet).getLopsFileds()[0];
            res = rowsData.getRowCount();
        }
        return res ;
    }

    public static String getHostPostPair(SocketAddress address) {
        // An InetSocketAddress for host db1 on port 1611 gives db1:1611, and getHostName may do a
        // reverse lookup when the address holds only an IP; any other address type falls back to
        // its toString.
        if (address instanceof InetSocketAddress) {
            InetSocketAddress socketAddress = (InetSocketAddress) address;
            return (socketAddress.getHostName() + ":" + socketAddress.getPort());
        }
        return address.toString();
    }

    public static String getHostPostPair(HostSpec hostSpec) {
        // Same host:port format for the gauss200 driver's HostSpec, so database keys built from
        // either driver look alike.
        return (hostSpec.getHost() + ":" + hostSpec.getPort());
    }

    public static String getHostPostPair(com.huawei.gaussdb.jdbc.util.HostSpec hostSpec) {
        // Same host:port format for the gaussdb driver's HostSpec.
        return (hostSpec.getHost() + ":" + hostSpec.getPort());
    }

    //get connection id by gaussstatement
    public static Integer getConnectionId( GaussStatement statement) throws SQLException {
        // The id is whatever a connection interceptor stored with setLopsAttribute; an
        // uninstrumented connection gives null, which callers pass on to onStatementStart.
        Connection connection = statement.getConnection();
        if (connection instanceof TransformAccess) {
            return (Integer) ((TransformAccess) connection).getLopsAttribute();
        }
        return null;
    }

    //get connection id by pgStatement
    public static Integer getConnectionId(PgStatement statement) throws SQLException {
        // Same lookup for a gauss200 driver statement.
        Connection connection = statement.getConnection();
        if (connection instanceof TransformAccess) {
            return (Integer) ((TransformAccess) connection).getLopsAttribute();
        }
        return null;
    }

    //get connection id by pgStatement
    public static Integer getConnectionId(com.huawei.gaussdb.jdbc.jdbc.PgStatement statement) throws SQLException {
        // Same lookup for a gaussdb driver statement.
        Connection connection = statement.getConnection();
        if (connection instanceof TransformAccess) {
            return (Integer) ((TransformAccess) connection).getLopsAttribute();
        }
        return null;
    }


    public static void onStatementStart(String sql, Integer connectionId) {
        try {
            // A statement is recorded only when it has an id and onConnectionStart returns stats
            // for that id, so statements on connections the collector has no stats for are
            // skipped.
            if (connectionId != null) {
                ConnectionStats connectionStats = GaussDbCollector.onConnectionStart(connectionId);
                if (connectionStats != null) {
                    GaussDbCollector.onStart(sql, connectionId);
                }
            }
        } catch (Exception statementOnStartException) {
            LogFactory.getLogger().log(Level.SEVERE, "", statementOnStartException);
        }
    }


    public static void onStatementError(Throwable e, String sql) {
        try {
            // Connection-level error handling runs before general throwable tracking; if it
            // throws, onThrowable is skipped and the exception is logged instead.
            GaussDbCollector.onConnectionException(e, sql);
            GaussDbCollector.onThrowable(e);
        } catch (Exception e1) {
            LogFactory.getLogger().log(Level.SEVERE, "", e1);
        }
    }


}
