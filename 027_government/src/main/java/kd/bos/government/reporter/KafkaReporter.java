/*
 * Builds one Kafka producer lazily from a system property and sends each reported object's
 * data2map as a JSON string record, without a key, to a topic also read from a system property;
 * the single-object call wraps its argument in an array so both paths share one producer check and
 * drop.
 */
package kd.bos.government.reporter;

import java.util.Properties;

import com.alibaba.fastjson.JSON;

import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Sends reported data (sword spans) as JSON records to the Kafka topic
 * trace.reporter.sword.kafka.topic (sword) of the brokers trace.reporter.sword.kafka.servers; without
 * brokers the data is dropped.
 */
public class KafkaReporter implements StorageReporter {
    private static final Log log = LogFactory.getLog(KafkaReporter.class);

    private Producer<String, String> producer;

    /**
     * Synchronized so concurrent first reports create only one producer; once it exists it is
     * kept, and later changes to the servers property no longer take effect.
     */
    private synchronized Producer<String, String> producer() {
        String servers = System.getProperty("trace.reporter.sword.kafka.servers");
        if (producer == null && servers != null && !servers.isEmpty()) {
            Properties props = new Properties();
            props.put("bootstrap.servers", servers);
            props.put("key.serializer", StringSerializer.class.getName());
            props.put("value.serializer", StringSerializer.class.getName());
            producer = new KafkaProducer<>(props);
        }
        return producer;
    }

    @Override
    public void reporter(GovernPoJo object) {
        reporter(new GovernPoJo[] { object });
    }

    @Override
    public void reporter(GovernPoJo... objects) {
        Producer<String, String> p = producer();
        if (p == null) {
            log.warn("KafkaReporter: trace.reporter.sword.kafka.servers is not set, data dropped");
            return;
        }
        // Read on every call, so the topic can change between reports without a new producer.
        String topic = System.getProperty("trace.reporter.sword.kafka.topic", "sword");
        for (GovernPoJo object : objects) {
            p.send(new ProducerRecord<>(topic, JSON.toJSONString(object.data2map())));
        }
    }
}
