package apmtest;

import java.sql.Connection;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * MariaDB Connector/J 2, in a class loader of its own, against the MariaDB server of .ci/run: SQL rows (count, time, slow SQL) and Mysql spans.
 */
public class Mariadb2Test {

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
        JdbcJob.traced("mariadb2_item", () -> {
            try (Connection connection = JdbcJob.driver("mariadb-java-client-2.7.12.jar", "org.mariadb.jdbc.Driver").connect("jdbc:mariadb://127.0.0.1:3306/apmtest", user())) {
                JdbcJob.statements(connection, "mariadb2_item", "SELECT SLEEP(1.2)");
            }
            return null;
        });
        job.awaitStatements("Mysql", "mariadb2_item", "sleep");
    }

    private static Properties user() {
        Properties user = new Properties();
        user.setProperty("user", "apm");
        user.setProperty("password", "apm");
        return user;
    }
}
