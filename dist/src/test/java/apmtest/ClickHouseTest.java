package apmtest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * ClickHouse's driver (clickhouse-jdbc 0.2.6, over HTTP) against the ClickHouse server of .ci/run: SQL rows
 * (count, time, slow SQL, errors) and ClickHouse spans.
 */
public class ClickHouseTest {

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
        JdbcJob.traced("clickhouse", () -> {
            // Debian's server (18.16) sends an empty body for compressed responses, so the driver asks for none
            try (Connection connection = DriverManager.getConnection("jdbc:clickhouse://127.0.0.1:8123/default?compress=false", "default", "");
                    Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE IF NOT EXISTS ch_item (id Int32, name String) ENGINE = Memory");
                try (PreparedStatement insert = connection.prepareStatement("INSERT INTO ch_item VALUES (?, ?)")) {
                    insert.setInt(1, 1);
                    insert.setString(2, "one");
                    insert.executeUpdate();
                }
                // A query lasting over a second, meant for the slow SQL rows.
                statement.executeQuery("SELECT sleep(1.2)").close();
                // The failure is caught inside the call so the connection still closes normally;
                // the agent still counts the error.
                try {
                    statement.executeQuery("SELECT * FROM missing_item").close();
                } catch (SQLException expected) {
                    // the table does not exist
                }
            }
            return null;
        });
        // Waits for ClickHouse statements that contain each of these texts.
        job.awaitStatements("ClickHouse", "ch_item", "sleep");
        // The error is summed over the missing_item rows, so it may arrive in any harvest.
        job.await(j -> j.sum("ClickHouse", "sql", "sqlString", "missing_item", "errorCount") >= 1);
    }
}
