/*
 * Starts an HBase master in standalone mode as a separate JVM, using a temporary directory, a free
 * ZooKeeper port and free ports for the master and region server. It then connects hbase-client
 * through that same ZooKeeper quorum and port. In one trace it does a put, a get and a one-row
 * scan on a new table, followed by a get on a table that does not exist. Afterwards it asserts the
 * HBase client rows by command and table, plus a serverNode row, a cluster row and an HBase event
 * in the trace. The finally block stops the process and hands over the directory even when setup
 * or an assertion fails.
 */
package apmtest;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

/**
 * hbase-client 2.5 against an HBase 2.5 server in standalone mode (servers/hbase/target/lib), started as a process of
 * its own on free loopback ports: HBase client rows by table and command (count, rows read and written, errors) and
 * HBase spans in the caller's trace.
 */
public class HBaseTest {

    /**
     * This is the single column family of the created table. Every put and the expected command
     * text use it.
     */
    private static final byte[] FAMILY = Bytes.toBytes("f");

    @Test
    public void callsReachTheServer() throws Exception {
        // The directory holds both hbase.rootdir and the ZooKeeper data directory, and it is
        // passed to stopServer at the end.
        File dir = Files.createTempDirectory("apmtest-hbase").toFile();
        // The same port has to reach the server's clientPort setting and the client configuration,
        // or the client will not find the cluster.
        int zookeeperPort = ClientJobs.freePort();
        // The --add-opens and --add-exports flags open JDK internals to the server's unnamed
        // module. Info ports of -1 turn off the web UIs, and each RPC port is a fresh free port so
        // that parallel runs do not clash.
        Process server = ClientJobs.startServer(dir, zookeeperPort, Arrays.asList("-Xmx512m",
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.lang.reflect=ALL-UNNAMED",
                "--add-opens", "java.base/java.nio=ALL-UNNAMED", "--add-opens", "java.base/sun.nio.ch=ALL-UNNAMED",
                "--add-opens", "java.base/java.io=ALL-UNNAMED", "--add-opens", "java.base/java.util=ALL-UNNAMED",
                "--add-opens", "java.base/java.util.concurrent=ALL-UNNAMED", "--add-exports", "java.base/jdk.internal.misc=ALL-UNNAMED",
                "--add-exports", "java.base/sun.net.dns=ALL-UNNAMED", "--add-exports", "java.base/sun.net.util=ALL-UNNAMED",
                "-Dorg.apache.hbase.thirdparty.io.netty.tryReflectionSetAccessible=true",
                "-cp", "../servers/hbase/target/lib/*", "org.apache.hadoop.hbase.master.HMaster",
                "-D", "hbase.rootdir=" + new File(dir, "root").toURI(), "-D", "hbase.zookeeper.property.dataDir=" + new File(dir, "zookeeper"),
                "-D", "hbase.zookeeper.quorum=127.0.0.1", "-D", "hbase.zookeeper.property.clientPort=" + zookeeperPort,
                "-D", "hbase.master.hostname=127.0.0.1", "-D", "hbase.master.port=" + ClientJobs.freePort(), "-D", "hbase.master.info.port=-1",
                "-D", "hbase.regionserver.hostname=127.0.0.1", "-D", "hbase.regionserver.port=" + ClientJobs.freePort(),
                "-D", "hbase.regionserver.info.port=-1", "-D", "hbase.unsafe.stream.capability.enforce=false", "start"));
        // Only the quorum and port are set, because the client finds the master and region server
        // through ZooKeeper.
        Configuration configuration = HBaseConfiguration.create();
        configuration.set("hbase.zookeeper.quorum", "127.0.0.1");
        configuration.set("hbase.zookeeper.property.clientPort", String.valueOf(zookeeperPort));
        try (ClientJobs jobs = new ClientJobs(); Connection connection = ConnectionFactory.createConnection(configuration);
                Admin admin = connection.getAdmin()) {
            TableName name = TableName.valueOf("item");
            admin.createTable(TableDescriptorBuilder.newBuilder(name).setColumnFamily(ColumnFamilyDescriptorBuilder.of(FAMILY)).build());
            // missing_item is never created, so the last get fails. That failure is what gives the
            // missing_item row its errorCount of 1.
            try (Table table = connection.getTable(name); Table missing = connection.getTable(TableName.valueOf("missing_item"))) {
                String traceId = ClientJobs.traced(() -> {
                    table.put(new Put(Bytes.toBytes("r1")).addColumn(FAMILY, Bytes.toBytes("q"), Bytes.toBytes("v")));
                    table.get(new Get(Bytes.toBytes("r1")));
                    try (ResultScanner scanner = table.getScanner(new Scan())) {
                        // One next() is enough for the scan to reach the server.
                        scanner.next();
                    }
                    return missing.get(new Get(Bytes.toBytes("r1")));
                });
                // The command text keeps the family and qualifier and shows the value as ?. The
                // table is reported as default:item because no namespace was given.
                JsonObject put = jobs.row("HBase", "client", "command", "Put: {f: [q: ?]}");
                assertEquals(put.toString(), "default:item", put.get("namespaceTable").getAsString());
                assertEquals(put.toString(), 1, put.get("updateRowCount").getAsInt());
                JsonObject get = jobs.row("HBase", "client", "namespaceTable", "default:missing_item");
                assertEquals(get.toString(), 1, get.get("errorCount").getAsInt());
                // Null field and text accept any serverNode row, so this only requires that one
                // exists.
                jobs.row("HBase", "serverNode", null, null);
                jobs.row("HBase", "cluster", "zkAddresses", "127.0.0.1:" + zookeeperPort);
                jobs.event(traceId, "HBase");
            }
        } finally {
            // Running in finally means the server process is stopped even when table creation or
            // an assertion throws.
            ClientJobs.stopServer(server, dir);
        }
    }
}
