package kd.bos.metric;

/**
 * A metric that keeps a sample of values.
 */
public interface Sampling {
    Snapshot getSnapshot();
}
