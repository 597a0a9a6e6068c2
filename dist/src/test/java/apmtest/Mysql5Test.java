package apmtest;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * MySQL Connector/J 5, in a class loader of its own, against the MariaDB server of .ci/run: SQL rows (count, time, slow SQL) and Mysql spans.
 */
public class Mysql5Test {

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
        JdbcJob.traced("mysql5_item", () -> {
            // The Driver is taken from the named 5.x jar and called directly, not through
            // DriverManager, so this test cannot pick up the Connector/J 8 driver used by the
            // other tests.
            try (Connection connection = JdbcJob.driver("mysql-connector-java-5.1.49.jar", "com.mysql.jdbc.Driver").connect("jdbc:mysql://127.0.0.1:3306/apmtest?useSSL=false", user())) {
                // The statement runs for over a second, and its row is found below by the text
                // "sleep".
                JdbcJob.statements(connection, "mysql5_item", "SELECT SLEEP(1.2)");
            }
            return null;
        });
        job.awaitStatements("Mysql", "mysql5_item", "sleep");
        // the query's one row, which the driver gives as -1
        assertEquals(1, job.sum("Mysql", "sql", "sqlString", "sleep", "readRowCount"));
    }

    /**
     * Driver.connect takes the credentials as Properties, not in the URL.
     */
    private static Properties user() {
        Properties user = new Properties();
        user.setProperty("user", "apm");
        user.setProperty("password", "apm");
        return user;
    }
}
