/*
 * Creates one APICallReporter when the class loads; getInstance gives every caller that same
 * reporter.
 */
package kd.bos.trace.reporter.apicall;

import kd.bos.trace.core.InnerSpanReporter;

/**
 * The program's one API call reporter.
 */
public class APICallReporterProvider {
    private static final InnerSpanReporter instance = new APICallReporter();

    private APICallReporterProvider() {
    }

    public static InnerSpanReporter getInstance() {
        return instance;
    }
}
