package apmtest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A statement that fails, through MySQL Connector/J 8 against the MariaDB server of .ci/run: its SQL row
 * counts the error, and the exception aggregator has a row.
 */
public class SqlErrorTest {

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
    public void failingStatementMakesAnErrorRow() throws Exception {
        JdbcJob.traced("error", () -> {
            // This is the MariaDB server of .ci/run, on 3306, reached without SSL.
            try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/apmtest?useSSL=false&allowPublicKeyRetrieval=true", "apm", "apm")) {
                connection.createStatement().executeQuery("SELECT * FROM missing_item");
            } catch (SQLException expected) {
                // the table does not exist
            }
            return null;
        });
        // an update that fails: its row counts the error, and the trace that it ran in is reported
        JdbcJob.traced("update-error", () -> {
            try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/apmtest?useSSL=false&allowPublicKeyRetrieval=true", "apm", "apm")) {
                connection.createStatement().executeUpdate("UPDATE missing_update SET id = 1");
            } catch (SQLException expected) {
                // the table does not exist
            }
            return null;
        });
        // Waits for both statements' error counts, an exception aggregator row for Mysql, and an
        // event of the update-error trace.
        job.await(j -> j.sum("Mysql", "sql", "sqlString", "missing_item", "errorCount") >= 1
                && j.rows.stream().anyMatch(r -> r.get("collector").getAsString().equals("Mysql")
                        && r.get("aggregator").getAsString().equals("exception"))
                && j.sum("Mysql", "sql", "sqlString", "missing_update", "errorCount") >= 1
                && j.events.stream().anyMatch(e -> e.has("source") && e.get("source").getAsString().equals("/jdbc/update-error")));
    }
}
