package apmtest;

import static org.junit.Assert.assertEquals;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The Cassandra driver 3.7.2 against a Cassandra 5.0 server (servers/cassandra/target/lib), started as a process of
 * its own on free loopback ports: CQL rows (count, rows read, errors), node, cluster and connection rows, and
 * Cassandra spans in the caller's trace.
 */
public class CassandraTest {

    /**
     * Starts the server with its data under dir.
     */
    private static Process startServer(File dir, int port) throws Exception {
        // storage_port takes a second free port apart from the native transport port, the one the
        // driver connects to and the one startServer waits on.
        String yaml = "cluster_name: apmtest\nnum_tokens: 1\npartitioner: org.apache.cassandra.dht.Murmur3Partitioner\n"
                + "commitlog_sync: periodic\ncommitlog_sync_period: 10000ms\nendpoint_snitch: SimpleSnitch\n"
                + "listen_address: 127.0.0.1\nrpc_address: 127.0.0.1\nstorage_port: " + ClientJobs.freePort() + "\nnative_transport_port: " + port + "\n"
                + "seed_provider:\n  - class_name: org.apache.cassandra.locator.SimpleSeedProvider\n    parameters:\n      - seeds: \"127.0.0.1\"\n";
        // Each key gets a subfolder of dir, such as commitlog_directory: dir/commitlog, so all
        // server state stays under dir and is removed by stopServer.
        for (String key : new String[] {"commitlog", "saved_caches", "hints", "cdc_raw"}) {
            yaml += key + "_directory: " + new File(dir, key) + "\n";
        }
        yaml += "data_file_directories: [" + new File(dir, "data") + "]\n";
        File config = new File(dir, "cassandra.yaml");
        Files.write(config.toPath(), yaml.getBytes(StandardCharsets.UTF_8));
        List<String> arguments = new ArrayList<String>(Arrays.asList("-Xmx512m"));
        // what Cassandra's jvm17-server.options opens to it
        for (String open : new String[] {"java.base/java.lang", "java.base/java.lang.reflect", "java.base/java.lang.invoke",
                "java.base/java.lang.ref", "java.base/java.io", "java.base/java.nio", "java.base/java.nio.file", "java.base/java.net",
                "java.base/java.util", "java.base/java.util.concurrent", "java.base/java.util.concurrent.atomic", "java.base/java.util.jar",
                "java.base/sun.nio.ch", "java.base/sun.nio.fs", "java.base/jdk.internal.misc", "java.base/jdk.internal.ref",
                "java.base/jdk.internal.math", "java.base/jdk.internal.module", "java.base/jdk.internal.util.jar",
                "java.base/sun.security.action", "java.management/sun.management", "java.management/com.sun.jmx.mbeanserver",
                "jdk.management/com.sun.management.internal", "java.rmi/sun.rmi.registry", "java.rmi/sun.rmi.server",
                "java.rmi/sun.rmi.transport", "java.rmi/sun.rmi.transport.tcp", "java.sql/java.sql"}) {
            // The server jars run from the class path, in the unnamed module, so each package gets
            // both an export and an open to ALL-UNNAMED.
            arguments.addAll(Arrays.asList("--add-exports", open + "=ALL-UNNAMED", "--add-opens", open + "=ALL-UNNAMED"));
        }
        // The class path is relative, so it resolves against the working directory the tests run
        // in.
        arguments.addAll(Arrays.asList("-Dcassandra.config=" + config.toURI(), "-Dcassandra-foreground=yes", "-Dcassandra.storagedir=" + dir,
                "-Dcassandra.jmx.local.port=" + ClientJobs.freePort(), "-cp", "../servers/cassandra/target/lib/*",
                "org.apache.cassandra.service.CassandraDaemon"));
        // ClientJobs.startServer puts this JVM's java binary in front and blocks until the port
        // accepts a connection, for up to 120 s.
        return ClientJobs.startServer(dir, port, arguments);
    }

    @Test
    public void statementsReachTheServer() throws Exception {
        File dir = Files.createTempDirectory("apmtest-cassandra").toFile();
        int port = ClientJobs.freePort();
        Process server = startServer(dir, port);
        // The ClientJobs constructor waits for the agent's first metrics. The resources close in
        // reverse order, session first, before finally stops the server.
        try (ClientJobs jobs = new ClientJobs();
                Cluster cluster = Cluster.builder().addContactPoint("127.0.0.1").withPort(port).build();
                Session session = cluster.connect()) {
            session.execute("CREATE KEYSPACE IF NOT EXISTS apmtest WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
            session.execute("CREATE TABLE IF NOT EXISTS apmtest.item (id int PRIMARY KEY, name text)");
            // traced swallows the exception from the missing table, so the trace id is still
            // returned.
            String traceId = ClientJobs.traced(() -> {
                session.execute("INSERT INTO apmtest.item (id, name) VALUES (1, 'one')");
                session.execute("SELECT * FROM apmtest.item");
                return session.execute("SELECT * FROM apmtest.missing_item");
            });
            JsonObject select = jobs.row("Cassandra", "cql", "cql", "SELECT * FROM apmtest.item");
            // One row was inserted, so the select reads exactly one.
            assertEquals(select.toString(), 1, select.get("queryRowCount").getAsInt());
            JsonObject missing = jobs.row("Cassandra", "cql", "cql", "SELECT * FROM apmtest.missing_item");
            assertEquals(missing.toString(), 1, missing.get("errorCount").getAsInt());
            // With a null field any row of the aggregator matches, so only its presence is
            // checked.
            jobs.row("Cassandra", "node", null, null);
            jobs.row("Cassandra", "cluster", null, null);
            jobs.row("Cassandra", "connection", null, null);
            jobs.row("Cassandra", "config", "hosts", "127.0.0.1:" + port);
            // Waits up to 60 s for a Cassandra span of this trace.
            jobs.event(traceId, "Cassandra");
        } finally {
            ClientJobs.stopServer(server, dir);
        }
    }
}
