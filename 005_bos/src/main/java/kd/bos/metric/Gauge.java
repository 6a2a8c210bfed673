package kd.bos.metric;

/**
 * A metric whose value is read when asked for.
 */
@FunctionalInterface
public interface Gauge<T> extends Metric {
    T getValue();
}
