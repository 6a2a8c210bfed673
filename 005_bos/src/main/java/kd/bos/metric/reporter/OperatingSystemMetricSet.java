/*
 * Exposes operating-system and class-loading figures from two JMX beans as a fixed set of eight
 * gauges keyed by dotted names. Each gauge reads its bean when it is sampled, not when the set is
 * built, so values are always current. The "used" gauges are derived by subtracting free from
 * total with two separate bean reads.
 */
package kd.bos.metric.reporter;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static com.codahale.metrics.MetricRegistry.name;

/**
 * Gauge set for {@link OperatingSystemMXBean}
 *
 */
public class OperatingSystemMetricSet implements MetricSet {
    private final OperatingSystemMXBean operatingSystemMXBean;
    private final ClassLoadingMXBean classLoadingMXBean;

    /**
     * Casts the platform bean to the com.sun.management variant, so a JVM whose bean is not that
     * type fails here with a ClassCastException.
     */
    public OperatingSystemMetricSet() {
        this((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean(),
                ManagementFactory.getClassLoadingMXBean());
    }

    public OperatingSystemMetricSet(OperatingSystemMXBean operatingSystemMXBean, ClassLoadingMXBean classLoadingMXBean) {
        this.operatingSystemMXBean = operatingSystemMXBean;
        this.classLoadingMXBean = classLoadingMXBean;
    }

    public Map<String, Metric> getMetrics() {
        // Capacity 16 with the default 0.75 load factor gives a resize threshold of 12, so the
        // eight entries fit without rehashing.
        Map<String, Metric> gauges = new HashMap<>(16);
        // MetricRegistry.name joins its parts with dots, so this key is "cpuLoadAvg.mean"; the
        // value is the process CPU load as a 0.0–1.0 fraction, or negative when unavailable.
        gauges.put(name("cpuLoadAvg", "mean"), new Gauge<Object>() {
            public Object getValue() {
                return operatingSystemMXBean.getProcessCpuLoad();
            }
        });
        gauges.put(name("physicalMemory", "total"), new Gauge<Object>() {
            public Object getValue() {
                return operatingSystemMXBean.getTotalPhysicalMemorySize();
            }
        });
        gauges.put(name("physicalMemory", "free"), new Gauge<Object>() {
            public Object getValue() {
                return operatingSystemMXBean.getFreePhysicalMemorySize();
            }
        });
        // Total and free are read one after the other, so memory changing between the calls can
        // skew the difference slightly.
        gauges.put(name("physicalMemory", "used"), new Gauge<Object>() {
            public Object getValue() {
                return operatingSystemMXBean.getTotalPhysicalMemorySize() - operatingSystemMXBean.getFreePhysicalMemorySize();
            }
        });
        gauges.put(name("swapSpace", "total"), new Gauge<Object>() {
            public Object getValue() {
                return operatingSystemMXBean.getTotalSwapSpaceSize();
            }
        });
        gauges.put(name("swapSpace", "free"), new Gauge<Object>() {
            public Object getValue() {
                return operatingSystemMXBean.getFreeSwapSpaceSize();
            }
        });
        gauges.put(name("swapSpace", "used"), new Gauge<Object>() {
            public Object getValue() {
                return operatingSystemMXBean.getTotalSwapSpaceSize() - operatingSystemMXBean.getFreeSwapSpaceSize();
            }
        });
        gauges.put(name("LoadedClassCount", "value"), new Gauge<Object>() {
            public Object getValue() {
                return classLoadingMXBean.getLoadedClassCount();
            }
        });
        // Every call builds new gauge objects, and callers get a read-only view of them.
        return Collections.unmodifiableMap(gauges);
    }
}
