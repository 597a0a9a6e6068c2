package apmtest;

import static org.junit.Assert.assertEquals;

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
        // a connection of a period without statements is counted with the next row
        DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/apmtest", "apm", "apm").close();
        Thread.sleep(1500);
        JdbcJob.traced("mariadb3_item", () -> {
            try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/apmtest", "apm", "apm")) {
                JdbcJob.statements(connection, "mariadb3_item", "SELECT SLEEP(1.2)");
            }
            return null;
        });
        job.awaitStatements("Mysql", "mariadb3_item", "sleep");
        // the plain query's one row
        assertEquals(1, job.sum("Mysql", "sql", "sqlString", "sleep", "readRowCount"));
        job.await(j -> j.sum("Mysql", "connection", null, null, "createdCount") >= 2);
    }
}
