/*
 * Builds four pools over one URL and account: a ComboPooledDataSource, a c3p0 pool made by
 * DataSources, a DBCP BasicDataSource and a Druid DruidDataSource. Each pool lends one connection
 * in its own traced block, which runs SELECT 1. All four are closed in the finally block before
 * the job is awaited.
 */
package apmtest;

import com.alibaba.druid.pool.DruidDataSource;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.DataSources;

import java.sql.Connection;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * c3p0, DBCP and Druid pools over MySQL Connector/J 8 and the MariaDB server of .ci/run: each pool's
 * connection rows and spans.
 */
public class PoolsTest {

    private static final String URL = "jdbc:mysql://127.0.0.1:3306/apmtest?useSSL=false&allowPublicKeyRetrieval=true";

    private JdbcJob job;

    @Before
    public void startServer() throws Exception {
        // A span threshold of 0 for each of the three pool plug-ins; the wait below needs spans
        // from every one of them.
        job = new JdbcJob("{\"C3P0\": {\"C3P0TimeSpanThreshold\": 0}, \"DBCP\": {\"DbcpTimeSpanThreshold\": 0},"
                + " \"Druid\": {\"DruidTimeSpanThreshold\": 0}}");
    }

    @After
    public void stopServer() {
        job.stop();
    }

    @Test
    public void poolsReachTheServer() throws Exception {
        ComboPooledDataSource c3p0 = new ComboPooledDataSource();
        c3p0.setJdbcUrl(URL);
        c3p0.setUser("apm");
        c3p0.setPassword("apm");
        BasicDataSource dbcp = new BasicDataSource();
        dbcp.setUrl(URL);
        dbcp.setUsername("apm");
        dbcp.setPassword("apm");
        // a c3p0 pool that is not a ComboPooledDataSource: its calls are counted under "unknown"
        DataSource pooled = DataSources.pooledDataSource(DataSources.unpooledDataSource(URL, "apm", "apm"));
        DruidDataSource druid = new DruidDataSource();
        druid.setUrl(URL);
        druid.setUsername("apm");
        druid.setPassword("apm");
        try {
            // Each pool gets its own traced block, so each borrow is recorded in a separate trace.
            for (DataSource pool : new DataSource[] {c3p0, pooled, dbcp, druid}) {
                JdbcJob.traced("pool", () -> {
                    try (Connection connection = pool.getConnection()) {
                        // Only the ResultSet is closed directly; closing the connection at the end
                        // of the try block hands it back to its pool.
                        connection.createStatement().executeQuery("SELECT 1").close();
                    }
                    return null;
                });
            }
        } finally {
            c3p0.close();
            // A pool made by DataSources is a plain DataSource without close(), so c3p0 shuts it
            // down through DataSources.destroy.
            DataSources.destroy(pooled);
            dbcp.close();
            druid.close();
        }
        // Both c3p0 pools report under C3P0, so it needs two invocations and two spans, at least
        // one of them under url "unknown". DBCP and Druid need one of each.
        job.await(j -> j.sum("C3P0", "connection", null, null, "invokeCount") >= 2
                && j.sum("C3P0", "connection", "url", "unknown", "invokeCount") >= 1 && j.spans("C3P0") >= 2
                && j.sum("DBCP", "connection", null, null, "invokeCount") >= 1 && j.spans("DBCP") >= 1
                && j.sum("Druid", "connection", null, null, "invokeCount") >= 1 && j.spans("Druid") >= 1);
    }
}
