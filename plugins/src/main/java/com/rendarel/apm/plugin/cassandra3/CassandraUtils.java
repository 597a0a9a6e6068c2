/*
 * Helpers that turn driver objects into strings and counts for the Cassandra monitors: query text
 * capped at the configured length, a parsed form of it, rows already fetched, and host or
 * connection addresses without the leading slash that socket-address strings carry.
 */
package com.rendarel.apm.plugin.cassandra3;

import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Host;
import com.datastax.driver.core.Metadata;
import com.datastax.driver.core.RegularStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Statement;
import com.rendarel.apm.bootstrap.AttributeAccess;
import com.rendarel.apm.bootstrap.utils.SqlParserUtil;

import java.net.InetSocketAddress;
import java.util.Set;

public class CassandraUtils {

    public static String getOriginalCqlQueryTruncated(Statement statement) {
        String query = null;
        // A bound statement reports the text it was prepared from; a statement that is neither
        // bound nor regular yields null.
        if (statement instanceof BoundStatement) {
            query = ((BoundStatement) statement).preparedStatement().getQueryString();
        } else if (statement instanceof RegularStatement) {
            query = ((RegularStatement) statement).getQueryString();
        }

        // Cut to the configured size, e.g. a 2500-character query with size 2000 keeps its first
        // 2000 characters; the size must not be negative or substring throws.
        if(query != null) {
            int cqlSize = CassandraStatsConfig.getCqlSize();
            if(query.length() > cqlSize) {
                query = query.substring(0, cqlSize);
            }
        }
        return query;
    }

    public static String getParsedCqlQuery(String cqlQuery) {
        return SqlParserUtil.parse(cqlQuery);
    }

    public static int getFetchedCount(ResultSet resultSet) {
        int count = 0;
        if(resultSet != null){
            // Counts only rows the result set already holds without another fetch, so a paged
            // result reports its current page, not the full result.
            count = resultSet.getAvailableWithoutFetching();
        }
        return count;
    }

    public static String getConnectionAddress(Object connection) {
        String address = "Unknown";
        if(connection instanceof AttributeAccess){
            InetSocketAddress inetSocketAddress = (InetSocketAddress) ((AttributeAccess) connection).getLopsFileds()[0];
            address = withPrefixSlashRemoved(inetSocketAddress.toString());
        }
        return address;

    }

    public static String getClusterHosts(Cluster cluster) {
        Metadata metadata = cluster.getMetadata();
        Set<Host> hosts = metadata.getAllHosts();
        StringBuilder sb = new StringBuilder();
        for(Host host : hosts) {
            String hostAsString = withPrefixSlashRemoved(host.toString());
            // Commas go only between hosts, so an empty host set gives an empty string.
            if (sb.length() == 0) {
                sb.append(hostAsString);
            } else {
                sb.append(",").append(hostAsString);
            }
        }
        return sb.toString();
    }

    public static String withPrefixSlashRemoved(String s) {
        if(s == null) {
            return null;
        }
        if(s.startsWith("/")) {
            s = s.substring(1);
        }
        return s;
    }
}
