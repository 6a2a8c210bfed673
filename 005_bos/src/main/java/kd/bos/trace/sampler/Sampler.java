package kd.bos.trace.sampler;

/**
 * Decides whether a new trace's spans are exported.
 */
public interface Sampler {
    boolean isSampled(long traceId);
}
