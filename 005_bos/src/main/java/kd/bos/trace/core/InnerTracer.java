package kd.bos.trace.core;

import java.util.List;

import kd.bos.instance.Instance;
import kd.bos.trace.sampler.Sampler;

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

    public InnerSpan createSpan(String name) {
        return createSpan(name, false);
    }

    /**
     * isCrossNode marks a span whose work crosses to another node (a remote call, a query): it is
     * made even without a current span.
     */
    public InnerSpan createSpan(String name, boolean isCrossNode) {
        return start(name, current.get(), isCrossNode, null);
    }

    /**
     * A child of the given span (e.g. a caller's span joined from a remote call), made current.
     */
    public InnerSpan createSpan(String name, InnerSpan parent) {
        return start(name, parent, false, null);
    }

    /**
     * As createSpan(name), but a span that starts a new trace is exported only when the sampler
     * says so.
     */
    public InnerSpan createSpan(String name, Sampler sampler) {
        return start(name, current.get(), false, sampler);
    }

    private InnerSpan start(String name, InnerSpan parent, boolean isCrossNode, Sampler sampler) {
        InnerSpan.SpanBuilder builder = InnerSpan.builder().name(name).spanId(InnerSpan.createId())
                .processId(Instance.getInstanceId()).remote(isCrossNode);
        if (parent != null) {
            builder.traceId(parent.getTraceId()).parent(parent.getSpanId()).exportable(parent.isExportable());
        } else {
            long traceId = InnerSpan.createId();
            builder.traceId(traceId);
            if (sampler != null) {
                builder.exportable(sampler.isSampled(traceId));
            }
        }
        InnerSpan span = builder.build();
        span.setSavedSpan(current.get());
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
