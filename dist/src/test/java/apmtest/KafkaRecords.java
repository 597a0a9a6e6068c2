package apmtest;

import org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * The application's record handler, named by the "kafkaMethodPatterns" parameter of KafkaTest: loaded
 * only once the patterns are there, so it is woven as it loads.
 */
public class KafkaRecords {

    public void handle(ConsumerRecord<String, String> record) {
        if (record.value().startsWith("bad")) {
            throw new IllegalArgumentException(record.value());
        }
    }
}
