/*
 * Runs one traced block that borrows a connection from a HikariCP pool and runs JdbcJob.statements
 * on it. It then waits on the job for the Mysql statement rows and for Hikari connection rows and
 * spans. The job is built before each test and stopped after it, and the pool is closed by its try
 * block before either wait begins.
 */
package apmtest;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * MySQL Connector/J 8 behind a HikariCP pool, against the MariaDB server of .ci/run: SQL rows (count,
 * time, slow SQL), pool rows, and Mysql and Hikari spans.
 */
public class Mysql8HikariTest {

    private JdbcJob job;

    @Before
    public void startServer() throws Exception {
        // The JSON sets the Hikari plug-in's HikariTimeSpanThreshold to 0; the last wait needs at
        // least one Hikari span.
        job = new JdbcJob("{\"Hikari\": {\"HikariTimeSpanThreshold\": 0}}");
    }

    @After
    public void stopServer() {
        job.stop();
    }

    @Test
    public void statementsAndPoolReachTheServer() throws Exception {
        HikariConfig config = new HikariConfig();
        // Connector/J 8 will not fetch the server's RSA public key over a non-TLS connection
        // unless allowPublicKeyRetrieval is set, and useSSL=false turns TLS off here.
        config.setJdbcUrl("jdbc:mysql://127.0.0.1:3306/apmtest?useSSL=false&allowPublicKeyRetrieval=true");
        config.setUsername("apm");
        config.setPassword("apm");
        try (HikariDataSource pool = new HikariDataSource(config)) {
            JdbcJob.traced("mysql8", () -> {
                try (Connection connection = pool.getConnection()) {
                    JdbcJob.statements(connection, "mysql8_item", "SELECT SLEEP(1.2)");
                }
                return null;
            });
        }
        job.awaitStatements("Mysql", "mysql8_item", "sleep");
        // Both parts must hold at once: the Hikari connection rows sum to at least one
        // invokeCount, and at least one Hikari span has arrived.
        job.await(j -> j.sum("Hikari", "connection", null, null, "invokeCount") >= 1 && j.spans("Hikari") >= 1);
    }
}
