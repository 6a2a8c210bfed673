package kd.bos.trace.core;

/**
 * Reads the span a caller sent along with a call out of the call's carrier (e.g. its
 * attachments).
 */
public interface SpanExtractor<T> {
    /**
     * The caller's span, or null when the carrier holds none.
     */
    InnerSpan joinTrace(T carrier);
}
