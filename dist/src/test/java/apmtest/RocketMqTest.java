/*
 * Starts a RocketMQ name server and broker inside the test JVM on ports derived from
 * apm.test.port, storing under a fresh temporary directory. It then runs a producer and a push
 * consumer through them. One traced block sends a 5-byte message and a 2048-byte one, and the
 * consumer counts down a latch on its first batch. The test waits for producer and consumer rows
 * and for a consumer event in the sending trace, checks exact sums, and shuts down the consumer,
 * producer, broker and name server in that order.
 */
package apmtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rendarel.apm.bootstrap.trace.TraceCollector;

import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.junit.Test;

/**
 * RocketMQ's client (4.9.8) against a name server and broker (4.9.7, from Maven Central) in this JVM, on
 * loopback ports beside the stand-in server's: a send in a trace, a send that the broker refuses (its
 * body is over the broker's size limit), and a push consumer; producer and consumer rows, and the
 * consume's span in the producer's trace.
 */
public class RocketMqTest {

    @Test
    public void sendAndConsume() throws Exception {
        // With the default 18081 the name server listens on 18121. The broker uses 18124 and
        // 18122, and broker HA uses 18125.
        int port = Integer.getInteger("apm.test.port", 18081) + 40;
        String nameServer = "127.0.0.1:" + port;
        // A new directory per run, so the store and config files start empty.
        String home = Files.createTempDirectory("rocketmq").toString();
        // as the broker's start script does: the version that the name server reads the registration by
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        System.setProperty("tls.server.mode", "disabled");
        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(home + "/kvConfig.json");
        namesrvConfig.setConfigStorePath(home + "/namesrv.properties");
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(port);
        NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
        namesrv.initialize();
        namesrv.start();
        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerName("apm");
        brokerConfig.setNamesrvAddr(nameServer);
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setBrokerIP2("127.0.0.1");
        NettyServerConfig brokerNetty = new NettyServerConfig();
        // the broker listens on this port and the one 2 below it
        brokerNetty.setListenPort(port + 3);
        MessageStoreConfig store = new MessageStoreConfig();
        store.setStorePathRootDir(home + "/store");
        store.setStorePathCommitLog(home + "/store/commitlog");
        store.setHaListenPort(port + 4);
        // A commit log file of 4 MB.
        store.setMappedFileSizeCommitLog(4 * 1024 * 1024);
        // The broker refuses bodies over 1024 bytes, while the producer (below) allows up to 4096.
        // The 2048-byte message therefore passes the client's check and is refused by the broker.
        store.setMaxMessageSize(1024);
        BrokerController broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), store);
        // initialize() returns false when the broker cannot set itself up; the test stops here in
        // that case.
        assertTrue(broker.initialize());
        // One read and one write queue; permission 6 is RocketMQ's read (4) plus write (2). The
        // topic exists before the broker starts, so the broker's registration can carry a route
        // for ApmTopic.
        broker.getTopicConfigManager().updateTopicConfig(new TopicConfig("ApmTopic", 1, 1, 6));
        broker.start();
        JdbcJob job = new JdbcJob("{}");
        DefaultMQProducer producer = new DefaultMQProducer("apmProducer");
        producer.setNamesrvAddr(nameServer);
        producer.setMaxMessageSize(4096);
        DefaultMQPushConsumer consumer = new DefaultMQPushConsumer("apmConsumer");
        try {
            producer.start();
            String[] traceId = new String[1];
            JdbcJob.traced("send", () -> {
                traceId[0] = TraceCollector.getTraceId();
                producer.send(new Message("ApmTopic", "hello".getBytes()));
                try {
                    // Counted as a send, but not as a published message.
                    producer.send(new Message("ApmTopic", new byte[2048]));
                } catch (Exception expected) {
                    // over the broker's limit
                }
                return null;
            });
            CountDownLatch consumed = new CountDownLatch(1);
            consumer.setNamesrvAddr(nameServer);
            consumer.subscribe("ApmTopic", "*");
            // A new consumer group starting from the first offset also receives the message sent
            // before it started.
            consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
            consumer.registerMessageListener((MessageListenerConcurrently) (messages, context) -> {
                consumed.countDown();
                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
            });
            consumer.start();
            // Fails the test if nothing is consumed within 30 seconds.
            assertTrue(consumed.await(30, TimeUnit.SECONDS));

            job.await(j -> j.sum("RocketMqProducer", "topicPublish", "topic", "ApmTopic", "invokeCount") >= 2
                    && j.sum("RocketMqConsumer", "topicConsume", "topic", "ApmTopic", "invokeCount") >= 1
                    && j.events.stream().anyMatch(e -> traceId[0].equals(e.get("traceId").getAsString())
                            && "RocketMqConsumer".equals(e.get("kind").getAsString())));
            // Only the accepted 5-byte "hello" counts as a published message and as published
            // bytes. The refused 2048-byte send is the one error, and both sends make up the
            // invokeCount of at least 2.
            assertEquals(1, job.sum("RocketMqProducer", "topicPublish", "topic", "ApmTopic", "publishedMsgCount"));
            assertEquals(5, job.sum("RocketMqProducer", "topicPublish", "topic", "ApmTopic", "publishedBytes"));
            assertEquals(1, job.sum("RocketMqProducer", "topicPublish", "topic", "ApmTopic", "errorCount"));
            // The consumer sees just the one accepted message of 5 bytes.
            assertEquals(1, job.sum("RocketMqConsumer", "topicConsume", "topic", "ApmTopic", "consumedMsgCount"));
            assertEquals(5, job.sum("RocketMqConsumer", "topicConsume", "topic", "ApmTopic", "consumedBytes"));
            // Both sends, including the refused one, give a producer span.
            assertTrue(job.events.toString(), job.spans("RocketMqProducer") >= 2);
        } finally {
            consumer.shutdown();
            producer.shutdown();
            // The IllegalStateException is caught here so that the name server and the job are
            // still shut down.
            try {
                broker.shutdown();
            } catch (IllegalStateException e) {
                // on Java 9 and later the store cannot free its mapped buffers without java.nio opened
            }
            namesrv.shutdown();
            job.stop();
        }
    }
}
