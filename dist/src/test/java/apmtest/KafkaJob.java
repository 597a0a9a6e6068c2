package apmtest;

import java.io.File;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kafka.server.MetaProperties;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;
import org.slf4j.LoggerFactory;

/**
 * What the Kafka tests share: a KRaft broker (broker and controller in one, kafka_2.13 3.6.2) in the
 * tests' JVM on free loopback ports, and its clients.
 */
final class KafkaJob {

    private final File logDir;

    private final KafkaRaftServer broker;

    final String bootstrap;

    KafkaJob() throws Exception {
        for (String logger : new String[] {"kafka", "state.change.logger", "org.apache.kafka", "org.apache.zookeeper", "org.springframework.kafka"}) {
            ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(logger)).setLevel(ch.qos.logback.classic.Level.WARN);
        }
        logDir = Files.createTempDirectory("kafka").toFile();
        Properties meta = new MetaProperties(Uuid.randomUuid().toString(), 1).toProperties();
        try (Writer writer = Files.newBufferedWriter(new File(logDir, "meta.properties").toPath())) {
            meta.store(writer, null);
        }
        int port = freePort();
        int controllerPort = freePort();
        bootstrap = "127.0.0.1:" + port;
        Properties config = new Properties();
        config.put("process.roles", "broker,controller");
        config.put("node.id", "1");
        config.put("controller.quorum.voters", "1@127.0.0.1:" + controllerPort);
        config.put("listeners", "PLAINTEXT://" + bootstrap + ",CONTROLLER://127.0.0.1:" + controllerPort);
        config.put("controller.listener.names", "CONTROLLER");
        config.put("log.dirs", logDir.getPath());
        config.put("offsets.topic.replication.factor", "1");
        config.put("offsets.topic.num.partitions", "1");
        config.put("transaction.state.log.replication.factor", "1");
        config.put("group.initial.rebalance.delay.ms", "0");
        broker = new KafkaRaftServer(KafkaConfig.fromProps(config), Time.SYSTEM);
        broker.startup();
    }

    void stop() throws Exception {
        broker.shutdown();
        broker.awaitShutdown();
        Utils.delete(logDir);
    }

    KafkaProducer<String, String> producer(String... settings) {
        return new KafkaProducer<String, String>(config(settings), new StringSerializer(), new StringSerializer());
    }

    KafkaConsumer<String, String> consumer(String group) {
        return new KafkaConsumer<String, String>(consumerConfig(group), new StringDeserializer(), new StringDeserializer());
    }

    Map<String, Object> consumerConfig(String group) {
        return config("group.id", group, "auto.offset.reset", "earliest");
    }

    private Map<String, Object> config(String... settings) {
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("bootstrap.servers", bootstrap);
        for (int i = 0; i < settings.length; i += 2) {
            config.put(settings[i], settings[i + 1]);
        }
        return config;
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
