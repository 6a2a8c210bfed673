package kd.bos.metric.core;

/**
 * The ThreadTruck keys whose values, on the thread that registers a registry, tag its cloud
 * metrics. The platform puts none of its thread values there yet.
 */
final class MetricTags {
    static final String[] threadKeys = {};

    private MetricTags() {
    }
}
