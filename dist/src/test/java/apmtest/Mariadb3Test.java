package apmtest;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * MariaDB Connector/J 3 against the MariaDB server of .ci/run: SQL rows (count, time, slow SQL) and Mysql spans.
 */
public class Mariadb3Test {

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
        JdbcJob.traced("mariadb3_item", () -> {
            try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/apmtest", "apm", "apm")) {
                JdbcJob.statements(connection, "mariadb3_item", "SELECT SLEEP(1.2)");
            }
            return null;
        });
        job.awaitStatements("Mysql", "mariadb3_item", "sleep");
    }
}
