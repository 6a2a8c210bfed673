package kd.bos.trace.util;

import kd.bos.trace.core.InnerFactory;
import kd.bos.trace.core.InnerSpan;
import kd.bos.util.ThreadLocals;

/**
 * Trace ids as text (16 hex digits).
 */
public class TraceIdUtil {
    private static final ThreadLocal<String> currentTraceId = ThreadLocals.create();

    private TraceIdUtil() {
    }

    /**
     * The trace id of the span open on this thread, else the one set for the thread, or null.
     */
    public static String getCurrentTraceIdString() {
        InnerSpan span = InnerFactory.getTracer().getCurrentSpan();
        return span == null ? currentTraceId.get() : InnerSpan.idToHex(span.getTraceId());
    }

    /** A new random id (never 0), as spans take. */
    public static long createId() {
        return InnerSpan.createId();
    }

    public static String idToHex(long id) {
        return InnerSpan.idToHex(id);
    }

    /**
     * A new trace id.
     */
    public static String createTraceIdString() {
        return InnerSpan.idToHex(InnerSpan.createId());
    }

    /**
     * The trace this thread works for (a caller's, received with a call) while no span is open.
     */
    public static void setCurrentTraceId(String traceId) {
        currentTraceId.set(traceId);
    }
}
