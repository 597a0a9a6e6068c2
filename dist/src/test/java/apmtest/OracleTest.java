package apmtest;

import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Oracle's driver, woven: no Oracle server runs here, so a connection to 127.0.0.1:1521 fails, after the
 * driver has built its PhysicalConnection, whose constructor hook reports the driver's version.
 */
public class OracleTest {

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
    public void connectionConstructorIsWoven() throws Exception {
        // The connect is expected to fail. If it ever succeeds, the connection is closed and the
        // test still only waits for the version row.
        try {
            DriverManager.getConnection("jdbc:oracle:thin:@//127.0.0.1:1521/apmtest", "apm", "apm").close();
        } catch (SQLException expected) {
            // no server
        }
        // Only a version starting with 11.2 passes, which ties the test to an 11.2 Oracle driver
        // on the test class path.
        job.await(j -> j.rows.stream().anyMatch(r -> r.get("collector").getAsString().equals("Oracle")
                && r.get("aggregator").getAsString().equals("version") && r.get("version").getAsString().startsWith("11.2")));
    }
}
