package kd.bos.util;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

/**
 * Reads MBean attributes of this JVM.
 */
public class JmxUtils {
    private JmxUtils() {
    }

    /**
     * The attribute's value, or null when the MBean or the attribute does not exist. A name that
     * matches no MBean exactly stands for the MBeans having at least its key properties, so
     * "kd.metrics:name=x" finds the metric registered as "kd.metrics:name=x,type=timers".
     */
    public static Object getAtt(String objectName, String attribute) {
        return getAtt(objectName, attribute, true);
    }

    /**
     * With byKeyProperties false, only the MBean of exactly that name is read.
     */
    public static Object getAtt(String objectName, String attribute, boolean byKeyProperties) {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try {
            try {
                return server.getAttribute(new ObjectName(objectName), attribute);
            } catch (InstanceNotFoundException e) {
                if (!byKeyProperties) {
                    return null;
                }
                Set<ObjectName> names = server.queryNames(new ObjectName(objectName + ",*"), null);
                return names.isEmpty() ? null : server.getAttribute(names.iterator().next(), attribute);
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An item of a composite attribute: path names it, dot-separated through nested items (e.g.
     * HeapMemoryUsage, "used"). Null when any step is missing.
     */
    public static Object getAtt(String objectName, String attribute, String path) {
        Object value = getAtt(objectName, attribute);
        for (String key : path.split("\\.")) {
            if (value instanceof CompositeData && ((CompositeData) value).containsKey(key)) {
                value = ((CompositeData) value).get(key);
            } else if (value instanceof Map) {
                value = ((Map<?, ?>) value).get(key);
            } else {
                return null;
            }
        }
        return value;
    }
}
