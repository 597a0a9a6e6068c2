package apmtest;

import static org.junit.Assert.assertTrue;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.bson.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The MongoDB driver (3.12) against mongo-java-server, in memory on a free loopback port: an insert,
 * a find, an update, a count and a command that the server does not know. MongoDb rows per namespace and
 * command (count, documents read and changed, errors), per cluster, and spans.
 */
public class MongoDbTest {

    private JdbcJob job;

    private MongoServer server;

    @Before
    public void startServer() throws Exception {
        job = new JdbcJob("{}");
        server = new MongoServer(new MemoryBackend());
    }

    @After
    public void stopServer() {
        server.shutdownNow();
        job.stop();
    }

    @Test
    public void commandsReachTheServer() throws Exception {
        server.bind("127.0.0.1", 0);
        try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:" + server.getLocalAddress().getPort())) {
            MongoDatabase database = client.getDatabase("apmtest");
            MongoCollection<Document> items = database.getCollection("item");
            JdbcJob.traced("mongodb", () -> {
                items.insertOne(new Document("name", "one"));
                items.find(Filters.eq("name", "one")).first();
                items.updateOne(Filters.eq("name", "one"), Updates.set("name", "two"));
                items.estimatedDocumentCount();
                try {
                    database.runCommand(new Document("noSuchCommand", 1));
                } catch (Exception expected) {
                    // the server does not know the command
                }
                return null;
            });
        }
        job.await(j -> j.sum("MongoDb", "client", "namespace", "apmtest", "invokeCount") >= 4
                && j.sum("MongoDb", "client", "command", "find", "queryCount") >= 1
                && j.sum("MongoDb", "client", "command", "update", "updateCount") >= 1
                && j.sum("MongoDb", "client", "command", "count", "invokeCount") >= 1
                && j.sum("MongoDb", "client", "command", "noSuchCommand", "errorCount") >= 1
                && j.sum("MongoDb", "cluster", "nodes", "127.0.0.1", "invokeCount") >= 4
                && j.spans("MongoDb") >= 4);
        assertTrue(job.rows.toString(), job.sum("MongoDb", "client", "command", "insert", "errorCount") == 0);
        // a count reads: its n is no changed document
        assertTrue(job.rows.toString(), job.sum("MongoDb", "client", "command", "count", "updateCount") == 0);
    }
}
