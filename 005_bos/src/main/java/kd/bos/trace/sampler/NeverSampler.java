package kd.bos.trace.sampler;

/**
 * Exports no trace.
 */
public class NeverSampler implements Sampler {
    public static final NeverSampler INSTANCE = new NeverSampler();

    @Override
    public boolean isSampled(long traceId) {
        return false;
    }
}
