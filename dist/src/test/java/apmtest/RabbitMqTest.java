/*
 * Drives one AMQP connection through a queue named by the server. A traced block publishes two
 * 5-byte bodies, a second block takes one of them by basicGet and nacks it, and a push consumer
 * acks the other. A closed channel and a missing queue then give one failing publish and one
 * failing get. Last, the test waits for producer and consumer rows and for a consumer event in the
 * publishing trace, then checks exact sums.
 */
package apmtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.GetResponse;
import com.rendarel.apm.bootstrap.trace.TraceCollector;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * RabbitMQ's client (amqp-client 5.38.0) against the rabbitmq-server of .ci/run on 127.0.0.1:5672:
 * two publishes in a trace, a get that is nacked, a push delivery that is acked, a publish on a
 * closed channel and a get from a missing queue; producer and consumer rows, and the consumer spans
 * linked to the producer's trace.
 */
public class RabbitMqTest {

    @Test
    public void publishAndConsume() throws Exception {
        JdbcJob job = new JdbcJob("{}");
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        factory.setUsername("guest");
        factory.setPassword("guest");
        try (Connection connection = factory.newConnection()) {
            Channel channel = connection.createChannel();
            // queueDeclare() with no arguments declares a server-named, exclusive, auto-delete,
            // non-durable queue.
            String queue = channel.queueDeclare().getQueue();
            byte[] body = "hello".getBytes(StandardCharsets.UTF_8);
            // A one-element array lets the lambda hand the trace id back out.
            String[] traceId = new String[1];
            JdbcJob.traced("publish", () -> {
                traceId[0] = TraceCollector.getTraceId();
                channel.basicPublish("", queue, null, body);
                channel.basicPublish("", queue, null, body);
                return null;
            });
            JdbcJob.traced("get", () -> {
                GetResponse response = null;
                // basicGet returns null while the queue is still empty, so this loops until a
                // published message has arrived.
                while (response == null) {
                    response = channel.basicGet(queue, false);
                }
                // requeue=false drops the message instead of returning it, so only the second body
                // is left for the push consumer.
                channel.basicNack(response.getEnvelope().getDeliveryTag(), false, false);
                return null;
            });
            CountDownLatch delivered = new CountDownLatch(1);
            // autoAck=false, so the delivery stays unacknowledged until handleDelivery acks it,
            // which is what manualAckCount counts.
            channel.basicConsume(queue, false, new DefaultConsumer(channel) {
                @Override
                public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] bytes)
                        throws java.io.IOException {
                    getChannel().basicAck(envelope.getDeliveryTag(), false);
                    delivered.countDown();
                }
            });
            // Fails the test if no delivery arrives within 10 seconds.
            assertTrue(delivered.await(10, TimeUnit.SECONDS));

            // A channel closed before use, so the publish on it throws.
            Channel closed = connection.createChannel();
            closed.close();
            JdbcJob.traced("failing", () -> {
                try {
                    closed.basicPublish("", queue, null, body);
                } catch (Exception expected) {
                    // the channel is closed
                }
                try {
                    // The broker answers a get from a missing queue by closing the channel, so a
                    // fresh channel is used and the main one stays open.
                    connection.createChannel().basicGet("apm-missing-queue", true);
                } catch (Exception expected) {
                    // the queue does not exist
                }
                return null;
            });

            // Three publishes, two of which succeed; two consumer invocations, the basicGet and
            // the failing get; and one manual ack.
            job.await(j -> j.sum("RabbitMqProducer", "exchangePublish", null, null, "invokeCount") >= 3
                    && j.sum("RabbitMqConsumer", "connectionConsume", null, null, "invokeCount") >= 2
                    && j.sum("RabbitMqConsumer", "pushConsume", null, null, "manualAckCount") >= 1
                    && j.events.stream().anyMatch(e -> traceId[0].equals(e.get("traceId").getAsString())
                            && "RabbitMqConsumer".equals(e.get("kind").getAsString())));
            // Only the two successful publishes count as messages: 2 bodies of 5 bytes give 10
            // bytes. The publish on the closed channel is the one error.
            assertEquals(2, job.sum("RabbitMqProducer", "exchangePublish", null, null, "publishedMsgCount"));
            assertEquals(10, job.sum("RabbitMqProducer", "exchangePublish", null, null, "publishedBytes"));
            assertEquals(1, job.sum("RabbitMqProducer", "exchangePublish", null, null, "errorCount"));
            // On the consume side the nacked basicGet is the one consumed message and the one
            // reject, and the get from the missing queue is the one error.
            assertEquals(1, job.sum("RabbitMqConsumer", "connectionConsume", null, null, "consumedMsgCount"));
            assertEquals(1, job.sum("RabbitMqConsumer", "connectionConsume", null, null, "rejectCount"));
            assertEquals(1, job.sum("RabbitMqConsumer", "connectionConsume", null, null, "errorCount"));
            // The single push delivery carries the 5-byte body.
            assertEquals(5, job.sum("RabbitMqConsumer", "pushConsume", null, null, "consumedBytes"));
            // the get's span is tagged with the producer's trace id
            assertTrue(job.events.toString(), job.events.stream().anyMatch(e -> e.toString().contains("\"produce-traceid\"")
                    && e.toString().contains(traceId[0]) && "basicGet".equals(e.get("method").getAsString())));
        } finally {
            // By this point try-with-resources has already closed the connection; the job is
            // stopped even when an assertion failed.
            job.stop();
        }
    }
}
