package kd.bos.trace.core;

/**
 * Takes finished spans.
 */
public interface InnerSpanReporter {
    void report(InnerSpan span);
}
