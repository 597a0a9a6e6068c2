/*
 * Runs statements through three JDBC connection classes against a local PostgreSQL database inside
 * JdbcJob.traced, then blocks in job.await until the collected SQL rows and spans show them. The
 * first connection is built from host, port and properties; the other two are built from a JDBC
 * URL and share pgStatements. A fresh JdbcJob is made before each test and stopped after it.
 */
package apmtest;

import com.huawei.gauss.jdbc.inner.GaussConnectionImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The three driver APIs of the GaussDb collector, as their stand-ins (stubs/zenith, over PostgreSQL's driver), against the
 * PostgreSQL server of .ci/run: SQL rows (count, time, rows read, errors) and spans under the GaussDb collector.
 */
public class ZenithTest {

    private JdbcJob job;

    @Before
    public void startServer() throws Exception {
        job = new JdbcJob("{}");
    }

    @After
    public void stopServer() {
        job.stop();
    }

    @Test
    public void statementsReachTheServer() throws Exception {
        Properties info = new Properties();
        info.setProperty("user", "apm");
        info.setProperty("password", "apm");
        info.setProperty("database", "apmtest");
        String url = "jdbc:postgresql://127.0.0.1:5432/apmtest";
        JdbcJob.traced("zenith", () -> {
            try (Connection connection = new GaussConnectionImpl("127.0.0.1", 5432, info);
                    Statement statement = connection.createStatement()) {
                // IF NOT EXISTS lets the test run again against the same database.
                statement.execute("CREATE TABLE IF NOT EXISTS zenith_item (id INT, name VARCHAR(20))");
                try (PreparedStatement insert = connection.prepareStatement("INSERT INTO zenith_item VALUES (?, ?)")) {
                    insert.setInt(1, 1);
                    insert.setString(2, "one");
                    insert.executeUpdate();
                }
                statement.executeQuery("SELECT name FROM zenith_item").close();
                failing(statement, "missing_zenith");
            }
            try (Connection connection = new com.huawei.gauss200.jdbc.jdbc.PgConnection(url, info)) {
                pgStatements(connection, "gs200");
            }
            try (Connection connection = new com.huawei.gaussdb.jdbc.jdbc.PgConnection(url, info)) {
                pgStatements(connection, "gsdb");
            }
            return null;
        });
        // Worked count for spans: four statements on the first connection (create, insert, select,
        // failing select) plus two on each other connection (select, failing select) give 4 + 2 +
        // 2 = 8. Each name-specific sum only passes once that connection's statements were
        // recorded.
        job.await(j -> j.sum("GaussDb", "sql", "sqlString", "insert into zenith_item", "invokeCount") >= 1
                && j.sum("GaussDb", "sql", "sqlString", "from zenith_item", "readRowCount") >= 1
                && j.sum("GaussDb", "sql", "sqlString", "gs200_rows", "readRowCount") >= 3
                && j.sum("GaussDb", "sql", "sqlString", "gsdb_rows", "readRowCount") >= 3
                && j.sum("GaussDb", "sql", "sqlString", "gsdb_rows", "totalTime") > 0
                && j.sum("GaussDb", "sql", "sqlString", "missing_zenith", "errorCount") >= 1
                && j.sum("GaussDb", "sql", "sqlString", "missing_gs200", "errorCount") >= 1
                && j.sum("GaussDb", "sql", "sqlString", "missing_gsdb", "errorCount") >= 1
                && j.spans("GaussDb") >= 8);
    }

    private static void pgStatements(Connection connection, String name) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // generate_series(1, 3) yields three rows, which readRowCount >= 3 needs, and
            // pg_sleep(0.02) per row takes about 60 ms, so totalTime is above zero. The alias puts
            // the name into the SQL so each connection's row can be told apart.
            statement.executeQuery("SELECT pg_sleep(0.02) FROM generate_series(1, 3) AS " + name + "_rows").close();
            failing(statement, "missing_" + name);
        }
    }

    /**
     * Swallowing the exception keeps the test going; the failed statement itself is what the
     * errorCount goals look for.
     */
    private static void failing(Statement statement, String table) {
        try {
            statement.executeQuery("SELECT * FROM " + table).close();
        } catch (SQLException expected) {
            // the table does not exist
        }
    }
}
