package apmtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttPersistable;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;

/**
 * Paho MQTT 3 (1.2.5) publish and subscribe through a Moquette broker (0.15) in the same JVM: the
 * publisher's and subscriber's rows and spans, and the broker's.
 */
public class MqttTest {

    private static final String TOPIC = "apm/orders";

    private static final byte[] PAYLOAD = "order-42".getBytes();

    @Test
    public void publishAndSubscribeThroughTheBroker() throws Exception {
        JdbcJob job = new JdbcJob("{}");
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        String uri = "tcp://127.0.0.1:" + port;
        Server broker = new Server();
        MqttClient subscriber = new MqttClient(uri, "apm-sub", new MemoryPersistence());
        // the publisher's store fails to keep one message, as a full disk would: that publish fails
        MqttAsyncClient publisher = new MqttAsyncClient(uri, "apm-pub", new MemoryPersistence() {
            @Override
            public void put(String key, MqttPersistable message) throws MqttPersistenceException {
                if (new String(message.getPayloadBytes()).equals("unsaved")) {
                    throw new MqttPersistenceException();
                }
                super.put(key, message);
            }
        });
        try {
            Properties properties = new Properties();
            properties.setProperty("host", "127.0.0.1");
            properties.setProperty("port", String.valueOf(port));
            properties.setProperty("websocket_port", "disabled");
            properties.setProperty("persistent_store", "");
            properties.setProperty("allow_anonymous", "true");
            broker.startServer(new MemoryConfig(properties));

            // the subscriber's listener fails on the last message (and Paho then drops its connection)
            CountDownLatch received = new CountDownLatch(3);
            subscriber.connect();
            subscriber.subscribe(TOPIC, 1, (topic, message) -> {
                received.countDown();
                if (new String(message.getPayload()).equals("fail")) {
                    throw new IllegalStateException("listener failed");
                }
            });

            String[] traceId = new String[1];
            JdbcJob.traced("mqtt", () -> {
                traceId[0] = TraceCollector.getTraceId();
                publisher.connect().waitForCompletion(10000);
                publisher.publish(TOPIC, PAYLOAD, 1, false).waitForCompletion(10000);
                try {
                    publisher.publish(TOPIC, "unsaved".getBytes(), 1, false);
                    fail("the store kept the message");
                } catch (MqttPersistenceException expected) {
                    // the message was not sent
                }
                publisher.publish(TOPIC, PAYLOAD, 1, false).waitForCompletion(10000);
                publisher.publish(TOPIC, "fail".getBytes(), 1, false).waitForCompletion(10000);
                return null;
            });
            assertTrue("the subscriber got no message", received.await(10, TimeUnit.SECONDS));

            job.await(j -> j.sum("PahoPublisher", "message", "uri", "@" + TOPIC, "invokeCount") >= 4
                    && j.sum("PahoPublisher", "message", "uri", "@" + TOPIC, "errorCount") >= 1
                    && j.sum("PahoPublisher", "clientPublish", "topic", TOPIC, "bytesSent") >= 2 * PAYLOAD.length
                    && j.sum("PahoSubscriber", "message", "uri", "@" + TOPIC, "invokeCount") >= 3
                    && j.sum("PahoSubscriber", "message", "uri", "@" + TOPIC, "errorCount") >= 1
                    && j.sum("PahoSubscriber", "exception", "exceptionType", "IllegalStateException", "count") >= 1
                    && j.sum("PahoSubscriber", "clientReceive", "topic", TOPIC, "bytesReceived") >= 2 * PAYLOAD.length
                    && j.sum("MoquetteBroker", "brokerTopic", "topic", TOPIC, "msgReceivedCount") >= 2
                    && j.sum("MoquetteBroker", "brokerTopic", "topic", TOPIC, "msgSentCount") >= 2
                    && j.sum("MoquetteBroker", "brokerTopic", "topic", TOPIC, "subscribeCount") >= 1
                    && j.spans("PahoSubscriber") >= 3 && j.spans("MoquetteBroker") >= 3
                    && j.events.stream().filter(e -> "PahoPublisher".equals(text(e, "kind"))
                            && traceId[0].equals(text(e, "traceId"))).count() >= 5
                    && j.events.stream().anyMatch(e -> "JOB".equals(text(e, "kind")) && traceId[0].equals(text(e, "traceId"))));
            assertEquals(1, job.sum("PahoPublisher", "message", "uri", "@" + TOPIC, "errorCount"));
            assertEquals(1, job.sum("PahoSubscriber", "message", "uri", "@" + TOPIC, "errorCount"));
            // every packet sent in the trace (CONNECT and PUBLISH) is a child of the application's span
            String root = job.events.stream().filter(e -> "JOB".equals(text(e, "kind")) && traceId[0].equals(text(e, "traceId")))
                    .findFirst().get().get("eventId").getAsString();
            assertTrue(job.events.stream().filter(e -> "PahoPublisher".equals(text(e, "kind")) && traceId[0].equals(text(e, "traceId")))
                    .allMatch(e -> root.equals(text(e, "parentEventId"))));
            // the failed publish is an error span of the publisher's trace, the failed delivery one of its own
            assertTrue(job.events.stream().anyMatch(e -> "PahoPublisher".equals(text(e, "kind"))
                    && traceId[0].equals(text(e, "traceId")) && text(e, "exceptionType").contains("MqttPersistenceException")));
            assertTrue(job.events.stream().anyMatch(e -> "PahoSubscriber".equals(text(e, "kind"))
                    && text(e, "exceptionType").contains("IllegalStateException") && "500".equals(text(e, "code"))));
        } finally {
            job.stop();
            if (publisher.isConnected()) {
                publisher.disconnect().waitForCompletion(10000);
            }
            if (subscriber.isConnected()) {
                subscriber.disconnect();
            }
            broker.stopServer();
        }
    }

    private static String text(JsonObject event, String key) {
        return event.has(key) && !event.get(key).isJsonNull() ? event.get(key).getAsString() : "";
    }
}
