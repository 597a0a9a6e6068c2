package apmtest;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rendarel.apm.bootstrap.trace.StartTraceRequest;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

/**
 * What the JDBC tests share: the stand-in access server, a trace around the application's work (as an
 * entry plug-in would start it), and the rows and span events that reach the server.
 */
public class JdbcJob {

    final StandInServer server;

    /** the span events that reached the server */
    final List<JsonObject> events = new ArrayList<JsonObject>();

    /** the metric rows that reached the server, each with "collector" and "aggregator" added */
    final List<JsonObject> rows = new ArrayList<JsonObject>();

    /**
     * Blocks for up to a minute, until a metric message arrives, and then one second more.
     */
    JdbcJob(String parametersJson) throws Exception {
        server = new StandInServer(parametersJson);
        // what the agent harvests before it reaches the server is lost: the application starts once it does
        long end = System.currentTimeMillis() + 60000;
        String message;
        do {
            assertTrue("no metrics reached the server", System.currentTimeMillis() < end);
            // null when no message came.
            message = server.poll(1);
        } while (message == null || !message.contains("\"dataType\":\"METRIC\""));
        Thread.sleep(1000);
    }

    void stop() {
        server.stop();
    }

    /**
     * Opens a JOB trace with source "/jdbc/" + name around work. onFinally runs even when work
     * throws, so the trace always ends, and the exception still reaches the caller.
     */
    static void traced(String name, Callable<?> work) throws Exception {
        StartTraceRequest request = new StartTraceRequest("apmtest/JdbcJob", name, null, null, null);
        request.setKind("JOB");
        request.setSource("/jdbc/" + name);
        TraceCollector.onStart(request);
        try {
            work.call();
        } finally {
            TraceCollector.onFinally();
        }
    }

    /**
     * The application's statements: a table made, a row inserted by a prepared statement, and a slow query
     * (slower than the default slow SQL threshold, 1000 ms).
     */
    static void statements(Connection connection, String table, String slowQuery) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS " + table + " (id INT, name VARCHAR(20))");
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + table + " VALUES (?, ?)")) {
                insert.setInt(1, 1);
                insert.setString(2, "one");
                insert.executeUpdate();
            }
            // Only the execution matters here, so the result set is closed right away.
            statement.executeQuery(slowQuery).close();
        }
    }

    /**
     * Waits for what statements reports: its SQL rows, with time, and the spans of the driver.
     */
    void awaitStatements(String collector, String table, String slowText) throws Exception {
        // The collector name doubles as the span kind. The three spans are the CREATE, the INSERT
        // and the slow query.
        await(j -> j.sum(collector, "sql", "sqlString", "insert into " + table, "invokeCount") >= 1
                && j.sum(collector, "sql", "sqlString", slowText, "slowSqlCount") >= 1
                && j.spans(collector) >= 3);
        // Checked after await, on the rows gathered so far.
        assertTrue(sum(collector, "sql", "sqlString", slowText, "totalTime") > 0);
    }

    /**
     * A driver whose coordinates the test class path has in another version, from target/drivers (see
     * pom.xml), in a class loader of its own.
     */
    static Driver driver(String jar, String className) throws Exception {
        // The parent is Driver's own loader, not the application loader, so the java.sql.Driver
        // cast works while the other version on the test class path stays hidden.
        URLClassLoader loader = new URLClassLoader(new URL[] {new File("target/drivers", jar).toURI().toURL()},
                Driver.class.getClassLoader());
        return (Driver) loader.loadClass(className).getDeclaredConstructor().newInstance();
    }

    /**
     * Reads the server's messages until done holds, for at most a minute.
     */
    void await(Predicate<JdbcJob> done) throws Exception {
        // Rows and events collect across calls, so a later await also sees what earlier ones read.
        long end = System.currentTimeMillis() + 60000;
        while (!done.test(this)) {
            // On timeout, the message lists everything collected.
            assertTrue("rows " + rows + ", events " + events, System.currentTimeMillis() < end);
            String message = server.poll(1);
            // Loops back to test done and the deadline again.
            if (message == null) {
                continue;
            }
            if (message.contains("\"dataType\":\"EVENT\"")) {
                // An EVENT body is a JSON array of span events.
                for (JsonElement event : JsonParser.parseString(StandInServer.body(message)).getAsJsonArray()) {
                    events.add(event.getAsJsonObject());
                }
            } else if (message.contains("\"dataType\":\"METRIC\"")) {
                // A METRIC body maps collector to aggregator to an array of rows.
                JsonObject metrics = JsonParser.parseString(StandInServer.body(message)).getAsJsonObject()
                        .getAsJsonObject("metrics");
                for (String collector : metrics.keySet()) {
                    // JVM, GC and Thread rows come with every harvest and are not needed here.
                    if (collector.equals("JVM") || collector.equals("GC") || collector.equals("Thread")) {
                        continue;
                    }
                    JsonObject aggregators = metrics.getAsJsonObject(collector);
                    for (String aggregator : aggregators.keySet()) {
                        // Values of an aggregator that are not arrays hold no rows.
                        if (!aggregators.get(aggregator).isJsonArray()) {
                            continue;
                        }
                        for (JsonElement row : aggregators.getAsJsonArray(aggregator)) {
                            JsonObject copy = row.getAsJsonObject().deepCopy();
                            copy.addProperty("collector", collector);
                            copy.addProperty("aggregator", aggregator);
                            rows.add(copy);
                        }
                    }
                }
            }
        }
    }

    /**
     * @return the sum of key over the rows of collector's aggregator whose field has text in it
     */
    long sum(String collector, String aggregator, String field, String text, String key) {
        long sum = 0;
        for (JsonObject row : rows) {
            // A null field matches every row. Otherwise matching is by case-insensitive substring,
            // and rows with no field or key, or a JSON null in them, add nothing. Rows from
            // several harvests add up.
            if (collector.equals(row.get("collector").getAsString()) && aggregator.equals(row.get("aggregator").getAsString())
                    && (field == null || (row.has(field) && !row.get(field).isJsonNull()
                    && row.get(field).getAsString().toLowerCase().contains(text.toLowerCase())))
                    && row.has(key) && !row.get(key).isJsonNull()) {
                sum += row.get(key).getAsLong();
            }
        }
        return sum;
    }

    /**
     * @return the span events of that kind
     */
    long spans(String kind) {
        // Events without a "kind" are never counted.
        return events.stream().filter(e -> e.has("kind") && kind.equals(e.get("kind").getAsString())).count();
    }
}
