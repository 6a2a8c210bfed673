package kd.bos.trace.reporter.sword.kafka;

import java.util.List;

import kd.bos.govern.StorageReporterRegister;
import kd.bos.trace.reporter.sword.SwordSpan;
import kd.bos.trace.core.InnerSpan;

/**
 * Sends a batch of finished spans through the Kafka storage reporter.
 */
public class TracerKafkaReport {
    private TracerKafkaReport() {
    }

    public static void send(List<InnerSpan> spans) {
        StorageReporterRegister.kafkaReporter(spans.stream().map(SwordSpan::new).toArray(SwordSpan[]::new));
    }
}
