package kd.bos.trace.reporter.sword.standard;

import java.util.List;

import kd.bos.govern.StorageReporterRegister;
import kd.bos.trace.reporter.sword.SwordSpan;
import kd.bos.trace.core.InnerSpan;

/**
 * Stores a batch of finished spans through the Elasticsearch storage reporter.
 */
public class TracerStandardReport {
    private TracerStandardReport() {
    }

    public static void send(List<InnerSpan> spans) {
        StorageReporterRegister.esReporter(spans.stream().map(SwordSpan::new).toArray(SwordSpan[]::new));
    }
}
