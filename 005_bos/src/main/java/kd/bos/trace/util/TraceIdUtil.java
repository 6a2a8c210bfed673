package kd.bos.trace.util;

import kd.bos.trace.core.InnerFactory;
import kd.bos.trace.core.InnerSpan;

/**
 * Trace ids as text (16 hex digits).
 */
public class TraceIdUtil {
    private TraceIdUtil() {
    }

    /**
     * The trace id of the span open on this thread, or null.
     */
    public static String getCurrentTraceIdString() {
        InnerSpan span = InnerFactory.getTracer().getCurrentSpan();
        return span == null ? null : InnerSpan.idToHex(span.getTraceId());
    }
}
