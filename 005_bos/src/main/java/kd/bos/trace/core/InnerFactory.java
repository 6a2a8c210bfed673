package kd.bos.trace.core;

import java.util.Collections;

import kd.bos.trace.reporter.InnerSpanReporterFactory;

/**
 * The program's one tracer. Its finished spans go to the program's span reporter
 * (InnerSpanReporterFactory).
 */
public class InnerFactory {
    private static final InnerTracer tracer = new InnerTracer(
            Collections.singletonList(InnerSpanReporterFactory.getSpanReporter()));

    private InnerFactory() {
    }

    public static InnerTracer getTracer() {
        return tracer;
    }
}
