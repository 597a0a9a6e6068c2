package apmtest;

import static org.junit.Assert.assertTrue;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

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
        job = new JdbcJob("{\"Mysql\": {\"slowSqlThreshold\": 100}, \"Hikari\": {\"HikariTimeSpanThreshold\": 0}}");
    }

    @After
    public void stopServer() {
        job.stop();
    }

    @Test
    public void statementsAndPoolReachTheServer() throws Exception {
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl("jdbc:mysql://127.0.0.1:3306/apmtest?useSSL=false&allowPublicKeyRetrieval=true");
        config.setUsername("apm");
        config.setPassword("apm");
        try (HikariDataSource pool = new HikariDataSource(config)) {
            JdbcJob.traced("mysql8", () -> {
                try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement()) {
                    statement.execute("CREATE TABLE IF NOT EXISTS mysql8_item (id INT, name VARCHAR(20))");
                    try (PreparedStatement insert = connection.prepareStatement("INSERT INTO mysql8_item VALUES (?, ?)")) {
                        insert.setInt(1, 1);
                        insert.setString(2, "one");
                        insert.executeUpdate();
                    }
                    statement.executeQuery("SELECT SLEEP(0.2)").close();
                }
                return null;
            });
        }
        job.await(j -> j.sum("Mysql", "sql", "sqlString", "insert into mysql8_item", "invokeCount") >= 1
                && j.sum("Mysql", "sql", "sqlString", "sleep", "slowSqlCount") >= 1
                && j.sum("Hikari", "connection", null, null, "invokeCount") >= 1
                && j.spans("Mysql") >= 3 && j.spans("Hikari") >= 1);
        assertTrue(job.sum("Mysql", "sql", "sqlString", "insert into mysql8_item", "totalTime") > 0);
        assertTrue(job.sum("Mysql", "sql", "sqlString", "insert into mysql8_item", "errorCount") == 0);
    }
}
