/*
 * Gives the metrics reporter builder a sender that writes a batch of lines to Kafka. getSender
 * creates one producer and installs a sender that reuses it for every batch. For each batch, the
 * sender queues all lines as records, flushes, then blocks on every send result, so a batch ends
 * either fully acknowledged or with an IllegalStateException.
 */
package kd.bos.metric.reporter.kafka;

import com.codahale.metrics.MetricRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.metric.reporter.common.CommonMetricsRepoter;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Reports the metrics to a Kafka topic: each line-protocol measurement is one record. host is the
 * brokers' bootstrap list; with a user, SASL/PLAIN logs in with user and password.
 */
public class KafkaReporter {
    private KafkaReporter() {
    }

    public static Builder forRegistry(MetricRegistry registry) {
        return new Builder(registry);
    }

    public static class Builder extends CommonMetricsRepoter.AbstractBuilder<Builder> {
        Builder(MetricRegistry registry) {
            super(registry);
        }

        /**
         * Each call of getSender makes a new producer and replaces the builder's sender with one
         * bound to that producer.
         */
        public Builder getSender(String host, String topic, String user, String password) {
            Producer<String, String> producer = new KafkaProducer<>(producerConfig(host, user, password));
            this.sender = lines -> {
                List<Future<RecordMetadata>> futures = new ArrayList<>();
                for (String line : lines) {
                    futures.add(producer.send(new ProducerRecord<>(topic, line)));
                }
                // Flushing first pushes out all queued records at once, so the waits below do not
                // sit on linger time.
                producer.flush();
                // The futures are checked in send order; the first failed record ends the batch
                // with the broker's cause unwrapped from the ExecutionException.
                for (Future<RecordMetadata> future : futures) {
                    try {
                        future.get();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the caller's thread still sees the
                        // interrupt after the exception.
                        Thread.currentThread().interrupt();
                        throw new IllegalStateException(e);
                    } catch (ExecutionException e) {
                        throw new IllegalStateException(e.getCause());
                    }
                }
            };
            return this;
        }
    }

    static Properties producerConfig(String host, String user, String password) {
        Properties props = new Properties();
        props.put("bootstrap.servers", host);
        props.put("key.serializer", StringSerializer.class.getName());
        props.put("value.serializer", StringSerializer.class.getName());
        // Only the partition leader must confirm a record. send and metadata lookups block at most
        // 10 s when brokers are unreachable.
        props.put("acks", "1");
        props.put("max.block.ms", "10000");
        // With a null or empty user no security settings are added, so the client's default
        // protocol applies.
        if (user != null && !user.isEmpty()) {
            props.put("security.protocol", "SASL_PLAINTEXT");
            props.put("sasl.mechanism", "PLAIN");
            props.put("sasl.jaas.config", "org.apache.kafka.common.security.plain.PlainLoginModule required username=\""
                    + user + "\" password=\"" + password + "\";");
        }
        return props;
    }
}
