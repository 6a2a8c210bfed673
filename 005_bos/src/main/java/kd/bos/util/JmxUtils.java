package kd.bos.util;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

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
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try {
            try {
                return server.getAttribute(new ObjectName(objectName), attribute);
            } catch (InstanceNotFoundException e) {
                Set<ObjectName> names = server.queryNames(new ObjectName(objectName + ",*"), null);
                return names.isEmpty() ? null : server.getAttribute(names.iterator().next(), attribute);
            }
        } catch (Exception e) {
            return null;
        }
    }
}
