/*
 * Hands out meters, counters, timers and histograms named as the prefix, a dot and the given name.
 * Each one is created through MetricSystem and remembered per client under its short name.
 */
package kd.bos.metric;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * 指标埋点客户端, 按前缀产生指标
 * 
 *
 */
public class MetricClient {
    private String prefix;

    private ConcurrentHashMap<String, Metric> metrics = new ConcurrentHashMap<>();

    public MetricClient(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Two threads asking for a new key may both run the supplier; both still get one instance,
     * because MetricSystem caches each full name.
     */
    private Metric getOrAdd(String key, Supplier<Metric> supplier){
        Metric metric;
        if(null != (metric = metrics.get(key))){
            return metric;
        }
        metric = supplier.get();
        metrics.put(key, metric);
        return metric;
    }

    private String name(String name){
        // For prefix "db" and name "query" the full name is "db.query".
        return prefix + "." + name;
    }

    public Meter meter(String name){
        return (Meter) getOrAdd(name, () -> MetricSystem.meter(name(name)));
    }

    public Counter counter(String name){
        return (Counter) getOrAdd(name, () -> MetricSystem.counter(name(name)));
    }

    public Timer timer(String name){
        return (Timer) getOrAdd(name, () -> MetricSystem.timer(name(name)));
    }

    public Histogram histogram(String name){
        return (Histogram) getOrAdd(name, () -> MetricSystem.histogram(name(name)));
    }
}
