package kd.bos.trace.core;

/**
 * Writes a span into a call's carrier (e.g. its attachments) for the callee to join.
 */
public interface SpanInjector<T> {
    void inject(InnerSpan span, T carrier);
}
