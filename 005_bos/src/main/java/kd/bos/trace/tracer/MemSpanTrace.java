package kd.bos.trace.tracer;

import kd.bos.trace.core.MemSpan;

/**
 * Marks what the current thread is doing, for thread dumps: create puts a MemSpan in the thread's
 * instrument map (TracerImpl.getInstrumentMap) with its start time, close takes it out again and
 * makes the enclosing one current. Use with try-with-resources.
 */
public class MemSpanTrace implements AutoCloseable {
    private static final ThreadLocal<MemSpanTrace> current = new ThreadLocal<>();

    private final MemSpan span;
    private final MemSpanTrace parent;
    private boolean closed;

    private MemSpanTrace(String type, String name) {
        this.span = new MemSpan(type, name);
        this.parent = current.get();
    }

    public static MemSpanTrace create(String type, String name) {
        MemSpanTrace trace = new MemSpanTrace(type, name);
        TracerImpl.getInstrumentMap().put(trace.span, trace.span.getStartTime());
        current.set(trace);
        return trace;
    }

    /**
     * The innermost open one of this thread, or null.
     */
    public static MemSpanTrace getCurrent() {
        return current.get();
    }

    public MemSpanTrace addTag(String key, String value) {
        span.getTags().put(key, value);
        return this;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TracerImpl.getInstrumentMap().remove(span);
        if (current.get() == this) {
            if (parent == null) {
                current.remove();
            } else {
                current.set(parent);
            }
        }
    }
}
