package kd.bos.trace.core;

import java.util.List;

import kd.bos.instance.Instance;

/**
 * Makes the spans of the current thread. A new span is the child of the thread's current span
 * (same trace id, the current span as parent), or the root of a new trace when there is none; it
 * becomes the current span until closed. Closing stops it, hands it to the reporters when it is
 * exportable, and makes the span current before it current again.
 */
public class InnerTracer implements SpanAccessor {
    private final ThreadLocal<InnerSpan> current = new ThreadLocal<>();
    private final List<InnerSpanReporter> reporters;

    public InnerTracer(List<InnerSpanReporter> reporters) {
        this.reporters = reporters;
    }

    /**
     * isCrossNode marks a span whose work crosses to another node (a remote call, a query): it is
     * made even without a current span.
     */
    public InnerSpan createSpan(String name, boolean isCrossNode) {
        InnerSpan parent = current.get();
        InnerSpan.SpanBuilder builder = InnerSpan.builder().name(name).spanId(InnerSpan.createId())
                .processId(Instance.getInstanceId()).remote(isCrossNode);
        if (parent != null) {
            builder.traceId(parent.getTraceId()).parent(parent.getSpanId()).exportable(parent.isExportable());
        } else {
            builder.traceId(InnerSpan.createId());
        }
        InnerSpan span = builder.build();
        span.setSavedSpan(parent);
        current.set(span);
        return span;
    }

    /**
     * Closes the span and returns the span now current; a span that is not the current one is
     * only stopped and reported.
     */
    public InnerSpan close(InnerSpan span) {
        if (span == null) {
            return current.get();
        }
        span.stop();
        if (span.isExportable()) {
            for (InnerSpanReporter reporter : reporters) {
                reporter.report(span);
            }
        }
        if (current.get() == span) {
            InnerSpan saved = span.getSavedSpan();
            if (saved == null) {
                current.remove();
            } else {
                current.set(saved);
            }
        }
        return current.get();
    }

    @Override
    public InnerSpan getCurrentSpan() {
        return current.get();
    }

    @Override
    public boolean isTracing() {
        return current.get() != null;
    }
}
