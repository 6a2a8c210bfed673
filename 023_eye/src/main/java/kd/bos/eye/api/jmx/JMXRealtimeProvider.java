/*
 * Samples live JVM and host metrics from the platform MBean server and returns them as JSON keyed
 * by this host's address. A static block builds the ObjectNames once and picks the collector
 * family. getMetrics then asks getMetricValue for each requested name. getMetricValue reads MBean
 * attributes directly or through JmxUtils, and uses fillData to turn memory-usage composites into
 * whole mebibytes. Every result from one call carries the same timestamp.
 */
package kd.bos.eye.api.jmx;

import com.alibaba.fastjson.JSONObject;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeDataSupport;

import kd.bos.util.JmxUtils;
import kd.bos.util.NetAddressUtils;

import com.sun.management.internal.GcInfoCompositeData;

public class JMXRealtimeProvider {
    private static final MBeanServer platformMBeanServer = ManagementFactory.getPlatformMBeanServer();
    private static final String LOCAL_IP = NetAddressUtils.getLocalIpAddress();
    private static final String MAX = "max";
    private static final String USED = "used";
    private static final String COMMITTED = "committed";
    private static final String VALUE = "value";
    /**
     * Divisor from bytes to mebibytes. Long division truncates, so 1,610,612,735 bytes divided by
     * 1,048,576 gives 1535, not 1536.
     */
    private static final long unit = 1024 * 1024;
    private static ObjectName memory;
    private static ObjectName operatingSystem;
    private static ObjectName memoryPoolMetaspace;
    private static ObjectName codeCache;
    /**
     * Set once in the static block to G1 or default, and read by the GCDuration case to choose
     * which collector beans to query.
     */
    private static String gcType;

    static {
        try {
            memory = new ObjectName("java.lang:type=Memory");
            operatingSystem = new ObjectName("java.lang:type=OperatingSystem");
            memoryPoolMetaspace = new ObjectName("java.lang:type=MemoryPool,name=Metaspace");
            codeCache = new ObjectName("java.lang:type=MemoryPool,name=Code Cache");
            List<GarbageCollectorMXBean> gcMxBeans = ManagementFactory.getGarbageCollectorMXBeans();
            // Each iteration overwrites gcType, so the last collector in the list decides. With
            // beans named G1 Young Generation and then G1 Old Generation, gcType ends as G1.
            for (GarbageCollectorMXBean gcMxBean : gcMxBeans) {
                if (gcMxBean.getName().contains("G1")) {
                    gcType = "G1";
                } else {
                    gcType = "default";
                }
            }
        } catch (MalformedObjectNameException ignored) {

        }
    }

    public static JSONObject getMetrics(List<String> localMetrics) {
        // The pattern puts a line break between the date and the time, so an axis label shows on
        // two lines. A new formatter is built per call because SimpleDateFormat is not
        // thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss");
        JSONObject ret = new JSONObject();
        Date now = new Date();
        // Formatted once so every metric in this response shares the same axis label.
        String nowStr = dateFormat.format(now);
        for (String metric : localMetrics) {
            try {
                JSONObject metricValue = getMetricValue(metric);
                ret.put(LOCAL_IP + "-" + metric, metricValue);
                // Runs after the put, but ret holds the same object, so xAxis still appears in the
                // result.
                metricValue.put("xAxis", nowStr);
            } catch (Exception ignored) {}
        }
        return ret;
    }


    /**
     * Dispatches on the metric name, and each case fills data with the keys the caller expects. A
     * name that matches no case returns an empty object. Attribute reads and casts that fail
     * propagate to getMetrics.
     */
    private static JSONObject getMetricValue(String metric) throws AttributeNotFoundException, MBeanException, ReflectionException, InstanceNotFoundException {
        JSONObject data = new JSONObject();
        try {
            switch (metric) {
                case "heapMemory":
                    CompositeDataSupport memoryDataSupport = (CompositeDataSupport) platformMBeanServer.getAttribute(memory, "HeapMemoryUsage");
                    fillData(memoryDataSupport, data);
                    break;
                case "nonHeapMemory":
                    CompositeDataSupport nonHeapMemory = (CompositeDataSupport) platformMBeanServer.getAttribute(memory, "NonHeapMemoryUsage");
                    fillData(nonHeapMemory, data);
                    break;
                case "cpuLoadAvg":
                    // ProcessCpuLoad is a fraction from 0 to 1, so scaling by 100 gives a
                    // percentage: 0.25 becomes 25.0.
                    double processCpuLoad = (double) platformMBeanServer.getAttribute(operatingSystem, "ProcessCpuLoad");
                    data.put("value", processCpuLoad * 100);
                    break;
                case "metaspace":
                    CompositeDataSupport metaspace = (CompositeDataSupport) platformMBeanServer.getAttribute(memoryPoolMetaspace, "Usage");
                    fillData(metaspace, data);
                    break;
                case "codeCache":
                    CompositeDataSupport codeCacheDataSupport = (CompositeDataSupport) platformMBeanServer.getAttribute(codeCache, "Usage");
                    fillData(codeCacheDataSupport, data);
                    break;
                case "GCDuration":
                    String fullGCName;
                    String yongGCName;
                    // Only G1 has its own bean names. Any other collector family is read through
                    // the Parallel collector's bean names.
                    if ("G1".equals(gcType)) {
                        fullGCName = "java.lang:type=GarbageCollector,name=G1 Old Generation";
                        yongGCName = "java.lang:type=GarbageCollector,name=G1 Young Generation";
                    } else {
                        fullGCName = "java.lang:type=GarbageCollector,name=PS MarkSweep";
                        yongGCName = "java.lang:type=GarbageCollector,name=PS Scavenge";
                    }
                    // LastGcInfo describes the most recent collection by that collector. The
                    // values stored below are its duration in milliseconds.
                    GcInfoCompositeData fullGC = (GcInfoCompositeData) JmxUtils.getAtt(fullGCName, "LastGcInfo");
                    GcInfoCompositeData yongGC = (GcInfoCompositeData) JmxUtils.getAtt(yongGCName, "LastGcInfo");
                    data.put("fullGc", fullGC.getGcInfo().getDuration());
                    data.put("yongGc", yongGC.getGcInfo().getDuration());
                    break;
                case "class":
                    Object classCount = JmxUtils.getAtt("java.lang:type=ClassLoading", "LoadedClassCount");
                    data.put(VALUE, classCount);
                    break;
                case "systemMem":
                    // Physical memory arrives in bytes and is reported in mebibytes. Used is
                    // derived before dividing, so a total of 8,589,934,592 and free of
                    // 2,147,483,648 give used 6144.
                    long totalPhysicalMemorySize = (long) JmxUtils.getAtt("java.lang:type=OperatingSystem", "TotalPhysicalMemorySize");
                    long freePhysicalMemorySize = (long) JmxUtils.getAtt("java.lang:type=OperatingSystem", "FreePhysicalMemorySize");
                    data.put("total", totalPhysicalMemorySize / unit);
                    data.put("free", freePhysicalMemorySize / unit);
                    data.put(USED, (totalPhysicalMemorySize - freePhysicalMemorySize) / unit);
                    break;
                case "swapMem":
                    long totalSwapSpaceSize = (long) JmxUtils.getAtt("java.lang:type=OperatingSystem", "TotalSwapSpaceSize");
                    long freeSwapSpaceSize = (long) JmxUtils.getAtt("java.lang:type=OperatingSystem", "FreeSwapSpaceSize");
                    data.put("total", totalSwapSpaceSize / unit);
                    data.put("free", freeSwapSpaceSize / unit);
                    data.put(USED, (totalSwapSpaceSize - freeSwapSpaceSize) / unit);
                    break;
                case "sqlExecTime":
                    // Mean and Max of the SQL execution metric are passed through unchanged, in
                    // whatever unit that metric records.
                    double mean = (double) JmxUtils.getAtt("kd.metrics:name=kd.metrics.sql.execute", "Mean");
                    double maxTime = (double) JmxUtils.getAtt("kd.metrics:name=kd.metrics.sql.execute", "Max");
                    data.put(MAX, maxTime);
                    data.put("mean", mean);
                    break;
                case "webReqTime":
                    double webReqTime = (double) JmxUtils.getAtt("kd.metrics:name=kd.metrics.servletfilter.requestTimer", "Mean");
                    data.put(VALUE, webReqTime);
                    break;
                case "dubboWaitTime":
                    Object dubboWaitTime = JmxUtils.getAtt("kd.metrics:name=kd.metrics.dubbo.thread.queuewait", "Mean");
                    data.put(VALUE, dubboWaitTime);
                    break;
            }
            return data;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Reads max, used and committed from a MemoryUsage composite, each a long in bytes, and stores
     * them in mebibytes under the same keys. For example, used 268,435,456 becomes 256. A max of
     * -1, which the JVM reports when no limit is defined, becomes 0.
     */
    private static void fillData(CompositeDataSupport dataSupport, JSONObject result) {
        result.put(MAX, (long) dataSupport.get(MAX) / unit);
        result.put(USED, (long) dataSupport.get(USED) / unit);
        result.put(COMMITTED, (long) dataSupport.get(COMMITTED) / unit);
    }
}
