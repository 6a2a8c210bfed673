package kd.bos.trace.reporter;

import java.util.Arrays;
import java.util.List;

import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.InnerSpanReporter;
import kd.bos.trace.reporter.apicall.APICallReporterProvider;
import kd.bos.trace.reporter.sword.SwordReport;
import kd.bos.trace.reporter.topology.TopologyReporterProvider;

/**
 * The program's span reporter: an exportable span goes to the span store reporter (SwordReport,
 * on when gov.trace.enable), the topology reporter (gov.topology.enable) and the API call reporter
 * (gov.apicall.enable). The tracer reports through it, and so does code that finishes a span it
 * did not make (a caller's span joined from a remote call).
 */
public class InnerSpanReporterFactory {
    private static final List<InnerSpanReporter> reporters = Arrays.asList(new SwordReport(),
            TopologyReporterProvider.getInstance(), APICallReporterProvider.getInstance());

    private static final InnerSpanReporter reporter = InnerSpanReporterFactory::report;

    private InnerSpanReporterFactory() {
    }

    public static InnerSpanReporter getSpanReporter() {
        return reporter;
    }

    private static void report(InnerSpan span) {
        if (span.isExportable()) {
            for (InnerSpanReporter r : reporters) {
                r.report(span);
            }
        }
    }
}
