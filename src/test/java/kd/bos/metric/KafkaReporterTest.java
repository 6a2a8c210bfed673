/*
 * Starts an in-process Kafka broker on the test ZooKeeper and points the kafka metrics reporter at
 * it through a system property. It then turns the reporter on by adding kafka to the reporter
 * types in the config centre. The single test reads the topic from the start until a line for the
 * test counter appears or 30 seconds pass. After the class, the types go back to jmx and the
 * broker stops.
 */
package kd.bos.metric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Properties;

import kd.bos.testsupport.TestZooKeeper;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServer;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.network.ListenerName;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.utils.Time;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import scala.Option;

/**
 * The kafka metrics reporter against a real broker, in-process on the test ZooKeeper.
 */
class KafkaReporterTest {
    private static KafkaServer broker;
    private static String bootstrap;

    @BeforeAll
    static void setUp() throws Exception {
        String zk = TestZooKeeper.start();
        Properties props = new Properties();
        // The /kafka chroot keeps the broker's nodes apart from the program's own nodes in the
        // same ZooKeeper.
        props.put("zookeeper.connect", zk + "/kafka");
        // Port 0 lets the broker choose a free port, which boundPort reads back after startup.
        props.put("listeners", "PLAINTEXT://127.0.0.1:0");
        props.put("log.dirs", Files.createTempDirectory("kafka").toString());
        // A single broker cannot meet a larger replication factor for the offsets topic that the
        // consumer group uses.
        props.put("offsets.topic.replication.factor", "1");
        props.put("broker.id", "0");
        broker = new KafkaServer(KafkaConfig.fromProps(props), Time.SYSTEM, Option.apply(null), false);
        broker.startup();
        bootstrap = "127.0.0.1:" + broker.boundPort(ListenerName.normalised("PLAINTEXT"));
        // Settings are newline-separated key=value lines, and interval=1 makes reports frequent
        // within the 30-second wait.
        System.setProperty("metrics.reporter.kafka", "host=" + bootstrap + "\ntopic=kdmetrics\ninterval=1");
        // The counter holds 5 before the reporter starts, so every report carries it.
        MetricSystem.counter("kd.metrics.test.kafka").inc(5);
        // Written last, after the reporter's settings, because this change switches the reporter
        // on.
        TestZooKeeper.setCommon("metrics.reporter.types", "jmx,kafka");
    }

    @AfterAll
    static void tearDown() throws Exception {
        TestZooKeeper.setCommon("metrics.reporter.types", "jmx");
        broker.shutdown();
    }

    @Test
    void measurementsArriveOnTheTopic() {
        Properties props = new Properties();
        props.put("bootstrap.servers", bootstrap);
        props.put("group.id", "kd-test");
        // earliest lets the new group read reports sent before it subscribed.
        props.put("auto.offset.reset", "earliest");
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(Collections.singletonList("kdmetrics"));
            boolean found = false;
            long end = System.currentTimeMillis() + 30000;
            while (!found && System.currentTimeMillis() < end) {
                for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofMillis(500))) {
                    // found is or-ed so that one match stays found across later records and polls;
                    // a match must start with "kdmetrics," and carry the counter as count=5i.
                    found |= r.value().startsWith("kdmetrics,") && r.value().contains("metric=kd.metrics.test.kafka count=5i");
                }
            }
            assertTrue(found);
        }
    }
}
