/*
 * Runs a CREATE TABLE, a prepared INSERT and a slow SELECT through the com.goldendb.jdbc
 * connection and statement classes inside a JOB trace. It then polls the server until Mysql SQL
 * rows show the insert and the slow query, and at least three GoldenDB span events have arrived.
 * Each test gets a new JdbcJob, whose constructor blocks until the first metrics message reaches
 * the server, so the statements run only once the agent's reports are getting through.
 */
package apmtest;

import com.goldendb.jdbc.PreparedStatement;
import com.goldendb.jdbc.StatementImpl;
import com.goldendb.jdbc.internal.core.io.ConnectionImpl;

import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * GoldenDB's driver, as its stand-in (stubs/goldendb, over MySQL Connector/J 8), against the MariaDB server
 * of .ci/run: SQL rows (count, time, slow SQL) and GoldenDB spans.
 */
public class GoldenDbTest {

    private JdbcJob job;

    @Before
    public void startServer() throws Exception {
        // "{}" passes no parameters. The constructor fails the test if no METRIC message arrives
        // within a minute, then waits one more second.
        job = new JdbcJob("{}");
    }

    @After
    public void stopServer() {
        job.stop();
    }

    @Test
    public void statementsReachTheServer() throws Exception {
        Properties user = new Properties();
        user.setProperty("user", "apm");
        user.setProperty("password", "apm");
        // This is a JOB trace with source /jdbc/goldendb. TraceCollector.onFinally runs even if a
        // statement throws.
        JdbcJob.traced("goldendb", () -> {
            ConnectionImpl connection = new ConnectionImpl("jdbc:mysql://127.0.0.1:3306/apmtest?useSSL=false&allowPublicKeyRetrieval=true", user);
            try {
                new StatementImpl(connection).execute("CREATE TABLE IF NOT EXISTS goldendb_item (id INT, name VARCHAR(20))");
                PreparedStatement insert = new PreparedStatement(connection, "INSERT INTO goldendb_item VALUES (?, ?)");
                insert.setInt(1, 1);
                insert.setString(2, "one");
                insert.executeUpdate();
                // SLEEP(1.2) takes 1200 ms, which is over the 1000 ms slow SQL threshold, so this
                // query has to raise slowSqlCount.
                new StatementImpl(connection).executeQuery("SELECT SLEEP(1.2)").close();
            } finally {
                connection.close();
            }
            return null;
        });
        // sum lowercases both the field and the text, so "insert into goldendb_item" matches the
        // upper-case INSERT. The limit of 3 spans matches the three statements executed, and the
        // await fails after a minute.
        job.await(j -> j.sum("Mysql", "sql", "sqlString", "insert into goldendb_item", "invokeCount") >= 1
                && j.sum("Mysql", "sql", "sqlString", "sleep", "slowSqlCount") >= 1
                && j.spans("GoldenDB") >= 3);
    }
}
