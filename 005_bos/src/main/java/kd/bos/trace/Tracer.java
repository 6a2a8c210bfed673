package kd.bos.trace;

import kd.bos.trace.tracer.TracerImpl;

/**
 * Tracing for the platform's code: open a span around a piece of work (try-with-resources), add
 * tags and events to the current one.
 */
public class Tracer {
    private Tracer() {
    }

    public static TraceSpan create(String type, String name) {
        return TracerImpl.create(type, name, false);
    }

    public static TraceSpan create(String type, String name, boolean isCrossNode) {
        return TracerImpl.create(type, name, isCrossNode);
    }

    public static boolean isTracing() {
        return TracerImpl.isTracing();
    }

    /**
     * The innermost span open on this thread, or null.
     */
    public static TraceSpan getCurrentSpan() {
        return TracerImpl.getCurrent();
    }

    public static void addTag(String key, String value, boolean force) {
        TracerImpl.addTag(key, value, force);
    }
}
