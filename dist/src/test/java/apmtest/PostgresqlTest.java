/*
 * Opens a PostgreSQL connection through DriverManager inside a traced block and runs
 * JdbcJob.statements with the item pg_item and a pg_sleep(1.2) query. It then waits for the
 * Postgresql statement rows matched by "pg_sleep". The job is created before each test and stopped
 * after it.
 */
package apmtest;

import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * PostgreSQL's driver against the PostgreSQL server of .ci/run: SQL rows (count, time, slow SQL) and
 * Postgresql spans.
 */
public class PostgresqlTest {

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
        JdbcJob.traced("postgresql", () -> {
            try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/apmtest", "apm", "apm")) {
                JdbcJob.statements(connection, "pg_item", "SELECT pg_sleep(1.2)");
            }
            return null;
        });
        job.awaitStatements("Postgresql", "pg_item", "pg_sleep");
    }
}
