package kd.bos.trace.core;

import java.util.Arrays;

import kd.bos.trace.reporter.apicall.APICallReporterProvider;
import kd.bos.trace.reporter.sword.SwordReport;
import kd.bos.trace.reporter.topology.TopologyReporterProvider;

/**
 * The program's one tracer. Its finished spans go to the span store reporter (SwordReport, on
 * when gov.trace.enable), the topology reporter (gov.topology.enable) and the API call reporter
 * (gov.apicall.enable).
 */
public class InnerFactory {
    private static final InnerTracer tracer = new InnerTracer(Arrays.asList(new SwordReport(),
            TopologyReporterProvider.getInstance(), APICallReporterProvider.getInstance()));

    private InnerFactory() {
    }

    public static InnerTracer getTracer() {
        return tracer;
    }
}
