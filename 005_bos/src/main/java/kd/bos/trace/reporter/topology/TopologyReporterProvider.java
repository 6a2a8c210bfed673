package kd.bos.trace.reporter.topology;

import kd.bos.trace.core.InnerSpanReporter;

/**
 * The program's one topology reporter.
 */
public class TopologyReporterProvider {
    private static final InnerSpanReporter instance = new TopologyReporter();

    private TopologyReporterProvider() {
    }

    public static InnerSpanReporter getInstance() {
        return instance;
    }
}
