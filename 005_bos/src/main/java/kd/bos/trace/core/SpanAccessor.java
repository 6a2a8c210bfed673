package kd.bos.trace.core;

/**
 * Gives access to the span bound to the calling thread, and reports whether tracing is active.
 */
public interface SpanAccessor {
    /**
     * 获取当前线程上下文中的活动span
     *
     * @return InnerSpan
     */
    InnerSpan getCurrentSpan();

    /**
     * 是否正在跟踪
     *
     * @return boolean
     */
    boolean isTracing();
}
