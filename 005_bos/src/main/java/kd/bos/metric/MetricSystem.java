/*
 * Keeps one MetricRegistry per domain name, each given a reporter when it is created, and uses the
 * "kd.metrics" registry for every metric it hands out. Class loading first loads the configuration
 * factory, then creates that registry and adds JVM garbage-collector, memory and operating-system
 * metric sets. Metric wrappers are cached by name in metricMap, so repeat calls with one name
 * return the same wrapper. The cast throws ClassCastException if the name was first used for
 * another metric type.
 */
package kd.bos.metric;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.jvm.GarbageCollectorMetricSet;
import com.codahale.metrics.jvm.MemoryUsageGaugeSet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.metric.core.MetricReporter;
import kd.bos.metric.core.TimerWrapper;
import kd.bos.metric.reporter.OperatingSystemMetricSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 指标系统
 *
 */
public class MetricSystem {
    /**
     * MetricRegistry的命名域
     */
    public static final String domain = "kd.metrics";
    private static Logger logger = LoggerFactory.getLogger(MetricSystem.class);
    private static Map<String, MetricRegistry> metricRegistryMap = new ConcurrentHashMap<>();
    private static Map<String, Object> metricMap = new ConcurrentHashMap<>();
    private static MetricRegistry metricRegistry;

    static{
        // A failed load of the configuration factory is only logged, so the registry is still
        // created.
        try{
            //config初始化在前
            Class.forName("kd.bos.config.client.ConfigurationFactory");
        }catch (Exception ex){
            logger.warn("MetricSystem static error:", ex);
        }

        metricRegistry = registry(domain);
        metricRegistry.register("kd.metrics.jvm.gc", new GarbageCollectorMetricSet());
        metricRegistry.register("kd.metrics.jvm.memory", new MemoryUsageGaugeSet());
        metricRegistry.register("kd.metrics.jvm.system", new OperatingSystemMetricSet());
    }

    /**
     * 创建一个新的或得到一个已经命名为domain的MetricRegistry
     * 
     * @param domain
     * @return
     */
    public static MetricRegistry registry(String domain){
        // computeIfAbsent creates each domain's registry and hooks up its reporter once; later
        // calls return the same instance.
        return metricRegistryMap.computeIfAbsent(domain, name -> {
            MetricRegistry registry = new MetricRegistry();
            // 为新建的MetricRegistry注册Reporter
            MetricReporter.register(name, registry);
            return registry;
        });
    }

    @Deprecated
    public static <T> void registerGauge(String name, Gauge<T> gauge){
        // Wraps the given gauge in a supplier that always returns that same gauge.
        gauge(name, () -> gauge);
    }

    /**
     * 注册一个仪表, 名称已被使用时抛出异常。
     *
     * 注意：gauge是一个特殊的指标类型，在注册的时候提供了一个方法用于获取一个值，
     * 每次取值时都会通过提供的方法得到一个新的值。
     * 因此，在使用gauge时，需要注意该方法的实时性和性能，不能有太重的运算。
     *
     * @param name
     * @param gaugeSupplier
     * @param <T>
     */
    public static <T> void gauge(String name, Supplier<Gauge<T>> gaugeSupplier){
        // Rejects any name already in metricMap, including one taken by a counter, meter, timer,
        // histogram or gauger; a name registered straight on the registry makes register throw
        // instead.
        if (metricMap.containsKey(name)) {
            throw new IllegalArgumentException(name + " is already used for a different instance of metric");
        }
        metricMap.put(name, metricRegistry.register(name,new com.codahale.metrics.Gauge<T>() {
            @Override
            public T getValue() {
                // The supplier is called on every read, so a new Gauge may be built each time the
                // value is taken.
                return gaugeSupplier.get().getValue();
            }
        }));
    }

    /**
     * 注册并产生一个仪表，用一个值更新。
     * 
     * @param name
     * @param <T>
     */
    public static <T> Gauger<T> gauger(String name){
        // The first call for a name builds the Gauger and registers a registry gauge that reads
        // from it; later calls return that same Gauger.
        return (Gauger<T>) metricMap.computeIfAbsent(name, key -> {
            Gauger<T> gauger = new Gauger<T>();
            metricRegistry.gauge(name, () -> new com.codahale.metrics.Gauge(){
                @Override
                public Object getValue() {
                    return gauger.getValue();
                }
            });
            return gauger;
        });
    }

    /**
     * 注册或得到一个计数器
     * 
     * @param name
     * @return
     */
    public static Counter counter(String name){
        return (Counter) metricMap.computeIfAbsent(name, key -> new Counter(metricRegistry.counter(key)));
    }

    /**
     * 注册或得到一个已命名的MetricRegistry的速率
     * 
     * @param name
     * @return
     */
    public static Meter meter(String name){
        return (Meter)metricMap.computeIfAbsent(name, key -> new Meter(metricRegistry.meter(key)));
    }

    /**
     * 注册或得到一个已命名的MetricRegistry的计时器
     * 
     * @param name
     * @return
     */
    public static Timer timer(String name){
        return (Timer) metricMap.computeIfAbsent(name, key -> new TimerWrapper(metricRegistry.timer(key)));
    }

    /**
     * 注册或得到一个已命名的MetricRegistry的直方图
     * 
     * @param name
     * @return
     */
    public static Histogram histogram(String name){
        return (Histogram)metricMap.computeIfAbsent(name, key -> new Histogram(metricRegistry.histogram(key)));
    }
}
